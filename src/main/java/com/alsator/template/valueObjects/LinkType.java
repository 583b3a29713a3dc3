/*
 * Enumerates the destinations a link can open. Unknown is declared first, so its ordinal is 0.
 */
package com.alsator.template.valueObjects;

/**
 * What a link opens.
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
