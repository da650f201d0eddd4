// Page script that WebViewManage loads after each page (https://android_asset.com/inject.js).
