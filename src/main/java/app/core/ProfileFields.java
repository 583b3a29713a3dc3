package app.core;

import java.util.Arrays;
import java.util.List;

/**
 * Profile fields the profile editor offers, and those other user pages show.
 */
public abstract class ProfileFields {
    public static final List<ProfileField> editable = Arrays.asList(ProfileField.FirstName, ProfileField.LastName, ProfileField.Company, ProfileField.Job, ProfileField.City, ProfileField.Mail, ProfileField.Phone, ProfileField.Website);

    /**
     * This is editable without FirstName and LastName, in the same order. Both lists are
     * fixed-size, so add and remove throw.
     */
    public static final List<ProfileField> visible = Arrays.asList(ProfileField.Company, ProfileField.Job, ProfileField.City, ProfileField.Mail, ProfileField.Phone, ProfileField.Website);
}
