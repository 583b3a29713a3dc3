/*
 * Speaker user with an untyped, initially empty, mutable list of sessions.
 */
package com.alsator.template.valueObjects;

import java.util.ArrayList;
import java.util.List;

public final class ContainerSpeaker extends ContainerUser
{
    public List sessions = new ArrayList();
}
