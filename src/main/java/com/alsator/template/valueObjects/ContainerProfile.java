package com.alsator.template.valueObjects;

import A0.Command;

/**
 * Profile extending user with images, verification and score.
 */
public final class ContainerProfile extends ContainerUser
{
    public Command avatar;
    public Command cover;
    public Command badge;

    public boolean verified;

    public int score;
}
