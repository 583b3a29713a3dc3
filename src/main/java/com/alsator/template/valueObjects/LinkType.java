package com.alsator.template.valueObjects;

/**
 * What a link opens. MessagesController matches Feed, FeedPost, Inbox and Concierge by ordinal
 * (4, 5, 6, 13), so the order matters.
 */
public enum LinkType
{
    Unknown,
    Chatbot,
    Agenda,
    Home,
    Feed,
    FeedPost,
    Inbox,
    Privacy,
    Logout,
    Profile,
    Pictures,
    Ticket,
    Scan,
    Concierge,
    Photobooth,
    Likes,
    Projects,
    Contacts,
    ScanSeller,
    Project,
    Category,
    QRCode
}
