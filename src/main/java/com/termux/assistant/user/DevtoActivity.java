/*
 * Reuses HabrActivity's publishing flow. It changes only the editor URL, the article name, the
 * screen title and the CSS selectors used to find the title and body fields on the new-post form.
 */
package com.termux.assistant.user;

/** Публикация статьи ~/.cache/articles/devto.md в форме нового поста dev.to. */
public class DevtoActivity extends HabrActivity {
    @Override protected String editorUrl() { return "https://dev.to/new"; }
    @Override protected String articleName() { return "devto"; }
    @Override protected String screenTitle() { return "Dev.to — публикация"; }
    @Override protected String[] titleSelectors() { return new String[]{"#article-form-title", "textarea[placeholder*=\"title\"]"}; }
    @Override protected String[] bodySelectors() { return new String[]{"#article_body_markdown", "textarea[placeholder*=\"content\"]"}; }
}
