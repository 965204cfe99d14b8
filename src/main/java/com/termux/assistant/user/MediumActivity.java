/*
 * Overrides HabrActivity's hooks with Medium values: the new-story editor address, the article
 * name "medium", the screen title, and CSS selectors for the editor's title and body elements.
 */
package com.termux.assistant.user;

/** Публикация статьи ~/.cache/articles/medium.md в новой истории Medium. */
public class MediumActivity extends HabrActivity {
    @Override protected String editorUrl() { return "https://medium.com/new-story"; }
    @Override protected String articleName() { return "medium"; }
    @Override protected String screenTitle() { return "Medium — публикация"; }
    @Override protected String[] titleSelectors() { return new String[]{"h3[data-testid=\"editorTitleParagraph\"]", ".graf--title"}; }
    @Override protected String[] bodySelectors() { return new String[]{"p[data-testid=\"editorParagraphText\"]", ".section-content [contenteditable=\"true\"]", "[contenteditable=\"true\"]"}; }
}
