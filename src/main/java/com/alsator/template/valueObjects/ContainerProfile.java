package com.alsator.template.valueObjects;

import app.core.Command;

/**
 * Profile page of the user: privacy, save and close commands, verification (gamification on) and score.
 */
public final class ContainerProfile extends ContainerUser
{
    public Command privacyCommand;
    public Command saveCommand;
    public Command closeCommand;

    public boolean gamificationEnabled;

    public int score;
}
