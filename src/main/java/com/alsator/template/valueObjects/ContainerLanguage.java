/*
 * Language folder linking an optional photobooth and chatbot; both setters assign without sending
 * a change notification.
 */
package com.alsator.template.valueObjects;

public final class ContainerLanguage extends ContainerFolder
{
    public ContainerPhotobooth photobooth;
    public ContainerChatbot chatbot;

    public final void setPhotobooth(final ContainerPhotobooth value) { photobooth = value; }
    public final void setChatbot(final ContainerChatbot value) { chatbot = value; }
}
