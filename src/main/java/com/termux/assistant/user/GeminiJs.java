/*
 * JavaScript source, held as one string, meant to be evaluated in a Gemini web page, where it puts
 * Termux* functions on window for driving the chat. These functions read, clear and fill the
 * input, send it, report whether an answer is still being generated, read code blocks and page
 * text, and time quiet periods in the DOM. The window.__termuxGem flag makes repeated injection a
 * no-op, so the functions and the mutation timer are installed only once per page load. Every
 * exported function catches its own errors and returns a value such as 'ok', 'no_ta' or 'err:…'
 * instead of throwing.
 */
package com.termux.assistant.user;

/**
 * Gemini-specific JS bridge functions.
 */
final class GeminiJs {

    /**
     * editor() prefers the contenteditable inside rich-textarea and otherwise takes the last
     * visible editable element taller than 20 px. For textareas, setText uses the native value
     * setter plus an input event; for contenteditables it uses execCommand. Either way, the page's
     * own handlers see the change. TermuxSendDirect waits 400 ms, looks the editor up again and
     * clicks send, falling back to an Enter keydown, and it reports 'ok' even when nothing was
     * clicked. hash is djb2 (h*33+c, kept to 32 bits), which lets callers detect a changed last
     * code block.
     */
    static final String JS =
        "(function(){\n" +
        "if(window.__termuxGem)return;\n" +
        "window.__termuxGem=true;\n" +
        "var T=window;\n" +
        "function vis(e){if(!e)return false;var r=e.getBoundingClientRect();return r.width>0&&r.height>0;}\n" +

        // DOM refs — Gemini rich-textarea is a contenteditable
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
