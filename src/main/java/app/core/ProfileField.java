/*
 * Defines profile fields, each paired with a fixed integer code kept in code; the codes skip
 * values, so don't use ordinal().
 */
package app.core;

public enum ProfileField {
    FirstName(1),
    LastName(2),
    Saluation(4),
    Mail(5),
    Company(6),
    Job(7),
    Categories(9),
    IsMessagesEnabled(13),
    QrCode(16),
    Website(17),
    Phone(18),
    City(34),
    IsGamificationEnabled(35);
    
    public final int code;

    private ProfileField(int code) {
        this.code = code;
    }
}
