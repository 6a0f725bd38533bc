package com.ai.assistant.plugin.api;

/**
 * Record representing a chat message structure.
 */
public record ChatMessage(String role, String content) {}
