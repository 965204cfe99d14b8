/*
 * Holds one JavaScript source string that, once evaluated in a chat web page, installs helper
 * functions on window for reading and driving the page. A guard flag makes repeated injection do
 * nothing. Inner helpers find the visible editor, set its text through events the editor reacts
 * to, find an enabled send button, detect a streaming reply, and collect code blocks after the
 * last user message. The published functions return strings such as 'ok', 'no_ta', 'no_pre: ...'
 * or 'err:' plus a message instead of throwing. A MutationObserver timestamp lets the caller tell
 * how long the page has been unchanged.
 */
package com.termux.assistant.user;

/**
 * JS, внедряемый в страницу чата: ищет редактор и кнопку отправки, вставляет
 * текст, читает ответы и bash-блоки, даёт диагностику. Функции публикуются в window.
 */
final class UniversalJs {

    /**
     * Editor selectors are tried in priority order, and within each selector from the last match
     * backwards, so the newest visible editor wins; a visible wrapper that is not editable is
     * replaced by an editable descendant. A textarea gets its value through the native setter plus
     * an input event. A contenteditable editor is cleared with execCommand and then sent a
     * synthetic paste, with insertText as a fallback if the editor is still empty. Sending waits
     * 350ms, then clicks the button or dispatches Enter. Bash blocks are pre elements wider than
     * 50px whose language is empty or a shell name; hash starts at 5381, multiplies by 33 and
     * truncates to 32 bits.
     */
    static final String JS =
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
            "    if(/^(stop|останов)/i.test(l)&&vis(bs[i]))return true;\n" +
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
}
