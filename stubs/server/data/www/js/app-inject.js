// Stand-in for the community's servers: the script the app injects into pages, for tests and the start on this machine.
window.__appInjected = true;
