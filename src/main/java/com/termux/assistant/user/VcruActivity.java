/*
 * Overrides HabrActivity's hooks with vc.ru values: the writing editor address, the article name
 * "vcru", the screen title, and CSS selectors matching title and body fields by placeholder text
 * or contenteditable.
 */
package com.termux.assistant.user;

/** Публикация статьи ~/.cache/articles/vcru.md в редакторе vc.ru. */
public class VcruActivity extends HabrActivity {
    @Override protected String editorUrl() { return "https://vc.ru/writing"; }
    @Override protected String articleName() { return "vcru"; }
    @Override protected String screenTitle() { return "VC.ru — публикация"; }
    @Override protected String[] titleSelectors() { return new String[]{"textarea[placeholder*=\"Заголовок\"]", "input[placeholder*=\"Заголовок\"]"}; }
    @Override protected String[] bodySelectors() { return new String[]{"textarea[placeholder*=\"Текст\"]", ".ce-paragraph[contenteditable=\"true\"]", "[contenteditable=\"true\"]"}; }
}
