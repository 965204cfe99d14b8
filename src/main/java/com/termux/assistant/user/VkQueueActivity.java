package com.termux.assistant.user;

/** Очередь постов ВКонтакте (wall.post от имени сообщества). */
public class VkQueueActivity extends PostQueueActivity {
    @Override protected String network() { return "vk"; }
    @Override protected String networkName() { return "ВК"; }
}
