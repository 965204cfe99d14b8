// Diagnostics of the page in SiteBrowser, returned as a JSON string.
(function () {
  try {
    if (window.__termuxDiag) return window.__termuxDiag();
    return JSON.stringify({
      url: location.href,
      title: document.title,
      buttons: document.querySelectorAll('button,[role=button]').length,
      textareas: document.querySelectorAll('textarea').length,
      editables: document.querySelectorAll('[contenteditable="true"]').length,
      pres: document.querySelectorAll('pre').length
    });
  } catch (e) {
    return 'err:' + e.message;
  }
})();
