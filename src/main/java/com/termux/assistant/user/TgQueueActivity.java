package com.termux.assistant.user;

/** Очередь постов Telegram (sendMessage бота). */
public class TgQueueActivity extends PostQueueActivity {
    @Override protected String network() { return "tg"; }
    @Override protected String networkName() { return "TG"; }
}
