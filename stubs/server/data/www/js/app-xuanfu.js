// Stand-in for the community's servers: the floating-menu script, for tests and the start on this machine.
window.__xuanfuToggle = function (fx, fy) {
    var menu = document.getElementById('__xuanfu_menu');
    if (menu) { menu.remove(); return false; }
    menu = document.createElement('div');
    menu.id = '__xuanfu_menu';
    menu.style.cssText = 'position:fixed;left:' + fx + 'px;top:' + fy + 'px;background:#fff;border:1px solid #888;padding:4px;z-index:99999';
    menu.textContent = '菜单';
    document.body.appendChild(menu);
    return true;
};
