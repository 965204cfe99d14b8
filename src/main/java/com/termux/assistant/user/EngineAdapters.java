/*
 * Chooses, from the page URL, a self-running JavaScript program held as a Java string, and returns
 * it. Each program installs window functions that read, clear, fill and send the prompt box,
 * report whether a reply is still being produced, open a new chat, and copy code blocks or reply
 * text. A textarea is set through the HTMLTextAreaElement prototype's value setter plus a bubbling
 * input event, and a contenteditable through execCommand. Each program guards itself with its own
 * window flag, so re-running it does nothing, while another engine's script still runs and
 * overwrites the same window functions. All three timestamp DOM changes under body for
 * __termuxMsSinceMutation.
 */
package com.termux.assistant.user;

/**
 * JS-движок для страницы AI-сервиса, выбирается по URL.
 * Perplexity и Gemini получают свои адаптеры; все остальные сервисы
 * (и null-URL) получают Claude-движок.
 */
final class EngineAdapters {

    static String jsFor(String url) {
        // A null URL becomes the empty string, so the checks below need no null test; it then
        // matches nothing and ends at the fallback. Lower-casing lets "Claude.AI" or
        // "GEMINI.GOOGLE.COM" match.
        String u = url == null ? "" : url.toLowerCase();
        // The host text may sit anywhere in the URL, so a path or query that mentions
        // perplexity.ai also selects this script.
        if (u.contains("perplexity.ai")) return PERPLEXITY_JS;
        // gemini.google.com must appear verbatim; a URL naming only google.com or another Google
        // host falls through to the Claude script.
        if (u.contains("gemini.google.com")) return GEMINI_JS;
        // The Claude script's TermuxCopyFirstBash gives the first bash block rather than the last,
        // and its TermuxReadLast reads only the last assistant-message element. Its generation
        // check also accepts a data-is-streaming="true" element or a visible button whose label
        // starts with stop/остан.
        if (u.contains("claude.ai")) return CLAUDE_JS;
        // Unmatched pages also get __termuxDiag, a JSON snapshot of the chosen editor, send
        // button, message and block counts, and up to 25 visible button labels cut to 40
        // characters. On a page with no user-message markers, lastPres keeps every wide pre, so
        // block copying still has input there.
        return CLAUDE_JS;
    }

    /**
     * Answers true for any input, null included, since jsFor returns a script for every URL.
     */
    static boolean hasAdapter(String url) { return true; }

    /**
     * The editor is the last visible match of the first selector that has one; a match that is
     * neither textarea nor contenteditable yields its editable descendant if any. A
     * contenteditable is cleared by select-all and delete, then gets a synthetic paste, and gets
     * insertText only if it still reads blank. Send clicks the chat-input-send button, else a
     * send/отправ label on the editor or its seven nearest ancestors, else fires an Enter keydown.
     * Code blocks are pre elements over 50 px wide after the last user message. Bash ones have a
     * bash-like or undetected language, so a header reading "bash", absent from lang's list, gives
     * '' and still counts.
     */
    private static final String CLAUDE_JS =
        "(function(){\n" +
        "if(window.__termuxClaude)return;\n" +
        "window.__termuxClaude=true;\n" +
        "var T=window;\n" +
        "function vis(el){if(!el)return false;var r=el.getBoundingClientRect();return r.width>0&&r.height>0;}\n" +
        "function editor(){\n" +
        "  var s=['[data-testid=\"chat-input\"]','div.ProseMirror[contenteditable=\"true\"]','div[contenteditable=\"true\"]','textarea'];\n" +
        "  for(var i=0;i<s.length;i++){\n" +
        "    var l=document.querySelectorAll(s[i]);\n" +
        "    for(var j=l.length-1;j>=0;j--){\n" +
        "      var r=l[j];if(!vis(r))continue;\n" +
        "      if(r.tagName!=='TEXTAREA'&&!r.isContentEditable){\n" +
        "        var q=r.querySelector('[contenteditable=\"true\"],textarea');if(q)return q;\n" +
        "      }\n" +
        "      return r;\n" +
        "    }\n" +
        "  }\n" +
        "  return null;\n" +
        "}\n" +
        "function setText(e,text){\n" +
        "  e.focus();\n" +
        "  if(e.tagName==='TEXTAREA'){\n" +
        "    var st=Object.getOwnPropertyDescriptor(HTMLTextAreaElement.prototype,'value').set;\n" +
        "    st.call(e,text);e.dispatchEvent(new Event('input',{bubbles:true}));return;\n" +
        "  }\n" +
        "  document.execCommand('selectAll',false,null);\n" +
        "  document.execCommand('delete',false,null);\n" +
        "  if(!text)return;\n" +
        "  try{\n" +
        "    var dt=new DataTransfer();dt.setData('text/plain',text);\n" +
        "    e.dispatchEvent(new ClipboardEvent('paste',{clipboardData:dt,bubbles:true,cancelable:true}));\n" +
        "  }catch(x){}\n" +
        "  if(!(e.innerText||'').trim()){document.execCommand('insertText',false,text);}\n" +
        "}\n" +
        "function sendBtn(e){\n" +
        "  var b=document.querySelector('button[data-testid=\"chat-input-send\"]');\n" +
        "  if(b&&!b.disabled&&b.getAttribute('aria-disabled')!=='true'&&vis(b))return b;\n" +
        "  var re=/send|отправ/i,p=e;\n" +
        "  for(var i=0;i<8&&p;i++,p=p.parentElement){\n" +
        "    var bs=p.querySelectorAll('button,[role=button]');\n" +
        "    for(var j=0;j<bs.length;j++){\n" +
        "      var b2=bs[j];\n" +
        "      var l=(b2.getAttribute('aria-label')||'')+' '+(b2.getAttribute('data-testid')||'');\n" +
        "      if(re.test(l)&&!b2.disabled&&b2.getAttribute('aria-disabled')!=='true'&&vis(b2))return b2;\n" +
        "    }\n" +
        "  }\n" +
        "  return null;\n" +
        "}\n" +
        "function clickSend(e){\n" +
        "  var b=sendBtn(e);\n" +
        "  if(b){b.click();return 'ok';}\n" +
        "  e.dispatchEvent(new KeyboardEvent('keydown',{key:'Enter',code:'Enter',keyCode:13,which:13,bubbles:true,cancelable:true}));\n" +
        "  return 'ok';\n" +
        "}\n" +
        "function generating(){\n" +
        "  var bs=document.querySelectorAll('button,[role=button]');\n" +
        "  for(var i=0;i<bs.length;i++){\n" +
        "    var l=bs[i].getAttribute('aria-label')||'';\n" +
        "    if(/^(stop|остан)/i.test(l)&&vis(bs[i]))return true;\n" +
        "  }\n" +
        "  return !!document.querySelector('[data-is-streaming=\"true\"]');\n" +
        "}\n" +
        "function lastPres(){\n" +
        "  var all=[].slice.call(document.querySelectorAll('pre')).filter(function(p){return p.getBoundingClientRect().width>50;});\n" +
        "  var us=document.querySelectorAll('[data-testid=\"user-message\"]');\n" +
        "  if(!us.length)return all;\n" +
        "  var u=us[us.length-1];\n" +
        "  return all.filter(function(p){return !u.contains(p)&&(u.compareDocumentPosition(p)&4)!==0;});\n" +
        "}\n" +
        "function lang(p){\n" +
        "  var c=p.querySelector('code'),cl=((c&&c.className)||'')+' '+(p.className||'');\n" +
        "  var m=String(cl).match(/language-([\\w-]+)/);if(m)return m[1].toLowerCase();\n" +
        "  var h=p.parentElement?(p.parentElement.innerText||'').split('\\n')[0].trim().toLowerCase():'';\n" +
        "  if(/^(python|javascript|js|json|html|css|java|xml|yaml|yml|sql|typescript|ts|markdown|text|diff|kotlin|c|cpp)$/.test(h))return h;\n" +
        "  return '';\n" +
        "}\n" +
        "function bashBlocks(){return lastPres().filter(function(p){return /^(|bash|sh|shell|zsh|console|termux)$/.test(lang(p));});}\n" +
        "function hash(s){var h=5381;for(var i=0;i<s.length;i++){h=((h<<5)+h+s.charCodeAt(i))|0;}return String(h);}\n" +
        "function txt(p){return (p.innerText||'').trim();}\n" +
        "T.TermuxGetInput=function(){var e=editor();return e?(e.tagName==='TEXTAREA'?e.value:(e.innerText||'')):'';};\n" +
        "T.TermuxClearInput=function(){try{var e=editor();if(!e)return 'no_ta';setText(e,'');return 'ok';}catch(x){return 'err:'+x.message;}};\n" +
        "T.TermuxInsertText=function(t){try{var e=editor();if(!e)return 'no_ta';setText(e,t);return 'ok';}catch(x){return 'err:'+x.message;}};\n" +
        "T.TermuxSendDirect=function(t){try{var e=editor();if(!e)return 'no_ta';setText(e,t);setTimeout(function(){var f=editor();if(f)clickSend(f);},350);return 'ok';}catch(x){return 'err:'+x.message;}};\n" +
        "T.TermuxSend=T.TermuxSendDirect;\n" +
        "T.TermuxFindAndClick=function(){try{var e=editor();return e?clickSend(e):'no_ta';}catch(x){return 'err:'+x.message;}};\n" +
        "T.TermuxIsGenerating=function(){try{return generating();}catch(x){return false;}};\n" +
        "T.TermuxNewChat=function(){location.href='https://claude.ai/new';return 'ok';};\n" +
        "T.TermuxCopyAllBash=function(){try{var b=bashBlocks();if(!b.length)return 'no_pre: нет bash-блоков';return b.map(txt).join('\\n@@CMD@@\\n');}catch(x){return 'err:'+x.message;}};\n" +
        "T.TermuxCopyFirstBash=function(){try{var b=bashBlocks();return b.length?txt(b[0]):'no_pre: нет bash-блоков';}catch(x){return 'err:'+x.message;}};\n" +
        "T.TermuxReadLast=function(){try{var am=document.querySelectorAll('[data-testid=\"assistant-message\"]');if(!am.length)return '';return (am[am.length-1].innerText||'').trim();}catch(x){return '';}};\n" +
        "T.__termuxCountCodeBlocks=function(){try{return lastPres().length;}catch(x){return -1;}};\n" +
        "T.__termuxLastBashHash=function(){try{var b=bashBlocks();return b.length?hash(txt(b[b.length-1])):'';}catch(x){return '';}};\n" +
        "var lm=Date.now();\n" +
        "try{new MutationObserver(function(){lm=Date.now();}).observe(document.body,{childList:true,subtree:true,characterData:true});}catch(x){}\n" +
        "T.__termuxMsSinceMutation=function(){return Date.now()-lm;};\n" +
        "T.__termuxDiag=function(){try{\n" +
        "  var e=editor(),b=e?sendBtn(e):null;\n" +
        "  var bs=[].slice.call(document.querySelectorAll('button,[role=button]')).filter(vis).map(function(x){return (x.getAttribute('aria-label')||x.getAttribute('data-testid')||'').slice(0,40);}).filter(Boolean).slice(-25);\n" +
        "  return JSON.stringify({url:location.href,editor:e?e.tagName+'.'+String(e.className||'').slice(0,60):null,send:b?(b.getAttribute('aria-label')||b.getAttribute('data-testid')||'?'):null,generating:generating(),userMsgs:document.querySelectorAll('[data-testid=\"user-message\"]').length,assistantMsgs:document.querySelectorAll('[data-testid=\"assistant-message\"]').length,pres:document.querySelectorAll('pre').length,lastPres:lastPres().length,langs:lastPres().map(lang),bash:bashBlocks().length,buttons:bs});\n" +
        "}catch(x){return 'err:'+x.message;}};\n" +
        "})();\n";

    /**
     * Perplexity script with its own flag, window.__termuxPerp, so it neither blocks nor is
     * blocked by the other engines' flags. The editor is the last visible editable taller than 20
     * px. The send button is searched across the whole page by aria-label, not near the editor.
     * Unlike the Claude engine there is no language filter: every pre counts once, as its inner
     * code element if it has one. TermuxCopyFirstBash returns the last of them, and TermuxReadLast
     * returns the final 2000 characters of the whole page text. The send delay is 400 ms, and no
     * __termuxDiag is defined.
     */
    private static final String PERPLEXITY_JS =
        "(function(){\n" +
        "if(window.__termuxPerp)return;\n" +
        "window.__termuxPerp=true;\n" +
        "var T=window;\n" +
        "function vis(e){if(!e)return false;var r=e.getBoundingClientRect();return r.width>0&&r.height>0;}\n" +
        "function editor(){\n" +
        "  var s=document.querySelectorAll('[contenteditable=\"true\"],textarea');\n" +
        "  for(var i=s.length-1;i>=0;i--){var e=s[i];if(vis(e)&&e.getBoundingClientRect().height>20)return e;}\n" +
        "  return null;\n" +
        "}\n" +
        "function setText(e,text){\n" +
        "  if(!e)return;\n" +
        "  e.focus();\n" +
        "  if(e.tagName==='TEXTAREA'){var st=Object.getOwnPropertyDescriptor(HTMLTextAreaElement.prototype,'value').set;st.call(e,text);e.dispatchEvent(new Event('input',{bubbles:true}));return;}\n" +
        "  document.execCommand('selectAll',false,null);\n" +
        "  document.execCommand('delete',false,null);\n" +
        "  if(!text)return;\n" +
        "  document.execCommand('insertText',false,text);\n" +
        "}\n" +
        "function sendBtn(){\n" +
        "  var b=document.querySelectorAll('button');\n" +
        "  for(var i=0;i<b.length;i++){\n" +
        "    var a=(b[i].getAttribute('aria-label')||'').toLowerCase();\n" +
        "    if((a.indexOf('отправ')>=0||a.indexOf('send')>=0)&&!b[i].disabled&&vis(b[i]))return b[i];\n" +
        "  }\n" +
        "  return null;\n" +
        "}\n" +
        "function clickSend(e){\n" +
        "  var b=sendBtn();\n" +
        "  if(b){b.click();return 'ok';}\n" +
        "  if(e)e.dispatchEvent(new KeyboardEvent('keydown',{key:'Enter',code:'Enter',keyCode:13,which:13,bubbles:true,cancelable:true}));\n" +
        "  return 'ok';\n" +
        "}\n" +
        "function generating(){\n" +
        "  var b=document.querySelectorAll('button');\n" +
        "  for(var i=0;i<b.length;i++){var a=(b[i].getAttribute('aria-label')||'').toLowerCase();if((a.indexOf('stop')>=0||a.indexOf('стоп')>=0)&&vis(b[i]))return true;}\n" +
        "  return false;\n" +
        "}\n" +
        "T.TermuxGetInput=function(){var e=editor();return e?(e.tagName==='TEXTAREA'?e.value:(e.innerText||'')):'';};\n" +
        "T.TermuxClearInput=function(){try{var e=editor();if(!e)return 'no_ta';setText(e,'');return 'ok';}catch(x){return 'err:'+x.message;}};\n" +
        "T.TermuxInsertText=function(t){try{var e=editor();if(!e)return 'no_ta';setText(e,t);return 'ok';}catch(x){return 'err:'+x.message;}};\n" +
        "T.TermuxSendDirect=function(t){try{var e=editor();if(!e)return 'no_ta';setText(e,t);setTimeout(function(){var f=editor();if(f)clickSend(f);},400);return 'ok';}catch(x){return 'err:'+x.message;}};\n" +
        "T.TermuxSend=T.TermuxSendDirect;\n" +
        "T.TermuxFindAndClick=function(){try{return clickSend(editor());}catch(x){return 'err:'+x.message;}};\n" +
        "T.TermuxIsGenerating=function(){try{return generating();}catch(x){return false;}};\n" +
        "T.TermuxNewChat=function(){location.href='https://www.perplexity.ai/';return 'ok';};\n" +
        "function codeBlocks(){var q='pre code, pre';return [].slice.call(document.querySelectorAll(q)).filter(function(e){return !e.querySelector(q);});}\n" +
        "function txt(p){return (p.innerText||'').trim();}\n" +
        "T.TermuxCopyAllBash=function(){try{var b=codeBlocks();if(!b.length)return 'no_pre: нет блоков';return b.map(txt).join('\\n@@CMD@@\\n');}catch(x){return 'err:'+x.message;}};\n" +
        "T.TermuxCopyFirstBash=function(){try{var b=codeBlocks();return b.length?txt(b[b.length-1]):'no_pre: нет';}catch(x){return 'err:'+x.message;}};\n" +
        "T.TermuxReadLast=function(){try{return document.body.innerText.slice(-2000);}catch(x){return '';}};\n" +
        "T.__termuxCountCodeBlocks=function(){try{return codeBlocks().length;}catch(x){return -1;}};\n" +
        "function hash(s){var h=5381;for(var i=0;i<s.length;i++){h=((h<<5)+h+s.charCodeAt(i))|0;}return String(h);}\n" +
        "T.__termuxLastBashHash=function(){try{var b=codeBlocks();return b.length?hash(txt(b[b.length-1])):'';}catch(x){return '';}};\n" +
        "var lm=Date.now();\n" +
        "try{new MutationObserver(function(){lm=Date.now();}).observe(document.body,{childList:true,subtree:true,characterData:true});}catch(x){}\n" +
        "T.__termuxMsSinceMutation=function(){return Date.now()-lm;};\n" +
        "})();\n";

    /**
     * Gemini script, guarded by window.__termuxGem. The editor is looked up inside rich-textarea
     * first, then falls back to the last visible editable taller than 20 px. Fixed send-button
     * selectors are tried before a label scan. Generation is reported only for a visible button
     * whose aria-label is exactly "Остановить" or "Stop", so any other label reads as idle.
     * code-block elements count as code blocks alongside pre; a block nested in another counts
     * once, as the innermost of them. As with Perplexity,
     * TermuxCopyFirstBash returns the last block.
     */
    private static final String GEMINI_JS =
        "(function(){\n" +
        "if(window.__termuxGem)return;\n" +
        "window.__termuxGem=true;\n" +
        "var T=window;\n" +
        "function vis(e){if(!e)return false;var r=e.getBoundingClientRect();return r.width>0&&r.height>0;}\n" +
        "function editor(){\n" +
        "  var e=document.querySelector('rich-textarea [contenteditable=\"true\"]');\n" +
        "  if(e&&vis(e))return e;\n" +
        "  var s=document.querySelectorAll('[contenteditable=\"true\"],textarea');\n" +
        "  for(var i=s.length-1;i>=0;i--){if(vis(s[i])&&s[i].getBoundingClientRect().height>20)return s[i];}\n" +
        "  return null;\n" +
        "}\n" +
        "function setText(e,text){\n" +
        "  if(!e)return;e.focus();\n" +
        "  if(e.tagName==='TEXTAREA'){var st=Object.getOwnPropertyDescriptor(HTMLTextAreaElement.prototype,'value').set;st.call(e,text);e.dispatchEvent(new Event('input',{bubbles:true}));return;}\n" +
        "  document.execCommand('selectAll',false,null);\n" +
        "  document.execCommand('delete',false,null);\n" +
        "  if(!text)return;\n" +
        "  document.execCommand('insertText',false,text);\n" +
        "}\n" +
        "function sendBtn(){\n" +
        "  var sel=['button.send-button','button[aria-label=\"Отправить сообщение\"]','button[aria-label=\"Send message\"]'];\n" +
        "  for(var i=0;i<sel.length;i++){var b=document.querySelector(sel[i]);if(b&&!b.disabled&&vis(b))return b;}\n" +
        "  var bs=document.querySelectorAll('button');\n" +
        "  for(var j=0;j<bs.length;j++){var a=(bs[j].getAttribute('aria-label')||'').toLowerCase();if((a.indexOf('отправ')>=0||a.indexOf('send')>=0)&&!bs[j].disabled&&vis(bs[j]))return bs[j];}\n" +
        "  return null;\n" +
        "}\n" +
        "function clickSend(e){\n" +
        "  var b=sendBtn();\n" +
        "  if(b){b.click();return 'ok';}\n" +
        "  if(e)e.dispatchEvent(new KeyboardEvent('keydown',{key:'Enter',code:'Enter',keyCode:13,which:13,bubbles:true,cancelable:true}));\n" +
        "  return 'ok';\n" +
        "}\n" +
        "function generating(){\n" +
        "  var b=document.querySelector('button[aria-label=\"Остановить\"]')||document.querySelector('button[aria-label=\"Stop\"]');\n" +
        "  if(b&&vis(b))return true;\n" +
        "  return false;\n" +
        "}\n" +
        "T.TermuxGetInput=function(){var e=editor();return e?(e.tagName==='TEXTAREA'?e.value:(e.innerText||'')):'';};\n" +
        "T.TermuxClearInput=function(){try{var e=editor();if(!e)return 'no_ta';setText(e,'');return 'ok';}catch(x){return 'err:'+x.message;}};\n" +
        "T.TermuxInsertText=function(t){try{var e=editor();if(!e)return 'no_ta';setText(e,t);return 'ok';}catch(x){return 'err:'+x.message;}};\n" +
        "T.TermuxSendDirect=function(t){try{var e=editor();if(!e)return 'no_ta';setText(e,t);setTimeout(function(){var f=editor();if(f)clickSend(f);},400);return 'ok';}catch(x){return 'err:'+x.message;}};\n" +
        "T.TermuxSend=T.TermuxSendDirect;\n" +
        "T.TermuxFindAndClick=function(){try{return clickSend(editor());}catch(x){return 'err:'+x.message;}};\n" +
        "T.TermuxIsGenerating=function(){try{return generating();}catch(x){return false;}};\n" +
        "T.TermuxNewChat=function(){location.href='https://gemini.google.com/app';return 'ok';};\n" +
        "function codeBlocks(){var q='code-block, pre code, pre';return [].slice.call(document.querySelectorAll(q)).filter(function(e){return !e.querySelector(q);});}\n" +
        "function txt(p){return (p.innerText||'').trim();}\n" +
        "T.TermuxCopyAllBash=function(){try{var b=codeBlocks();if(!b.length)return 'no_pre: нет';return b.map(txt).join('\\n@@CMD@@\\n');}catch(x){return 'err:'+x.message;}};\n" +
        "T.TermuxCopyFirstBash=function(){try{var b=codeBlocks();return b.length?txt(b[b.length-1]):'no_pre: нет';}catch(x){return 'err:'+x.message;}};\n" +
        "T.TermuxReadLast=function(){try{return document.body.innerText.slice(-2000);}catch(x){return '';}};\n" +
        "T.__termuxCountCodeBlocks=function(){try{return codeBlocks().length;}catch(x){return -1;}};\n" +
        "function hash(s){var h=5381;for(var i=0;i<s.length;i++){h=((h<<5)+h+s.charCodeAt(i))|0;}return String(h);}\n" +
        "T.__termuxLastBashHash=function(){try{var b=codeBlocks();return b.length?hash(txt(b[b.length-1])):'';}catch(x){return '';}};\n" +
        "var lm=Date.now();\n" +
        "try{new MutationObserver(function(){lm=Date.now();}).observe(document.body,{childList:true,subtree:true,characterData:true});}catch(x){}\n" +
        "T.__termuxMsSinceMutation=function(){return Date.now()-lm;};\n" +
        "})();\n";
}
