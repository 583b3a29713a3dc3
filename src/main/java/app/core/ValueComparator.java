/*
 * Orders values in one of two ways chosen by mode. Mode 0 sorts ContainerSession objects by start
 * time, then by end time when the starts match, using ImageHelper.compareDates so that missing
 * dates come first. Any other mode sorts byte arrays by length, then by the first differing byte.
 * Arguments are cast to the type the mode expects, so passing the other type throws
 * ClassCastException.
 */
package app.core;

import com.alsator.template.valueObjects.DateValue;

import com.alsator.template.valueObjects.ContainerSession;

import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;
import java.util.Date;

public final class ValueComparator implements Comparator {
    /**
     * Selects the comparison branch: 0 means sessions, and every other value means byte arrays.
     */
    public final int mode;

    public ValueComparator(int mode) {
        this.mode = mode;
    }

    /**
     * The sessions comparator (mode 0).
     */
    public ValueComparator() {
        this(0);
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        DateValue start2;
        switch (this.mode) {
            case 0:
                ContainerSession session1 = (ContainerSession) first;
                ContainerSession session2 = (ContainerSession) second;
                Intrinsics.checkNotNullParameter(session1, "session1");
                Intrinsics.checkNotNullParameter(session2, "session2");
                DateValue start1 = session1.startTime;
                Date secondDate = null;
                // Sessions with the same start time are ordered by end time.
                if (start1 != null && (start2 = session2.startTime) != null && Intrinsics.areEqual(start1.value, start2.value)) {
                    DateValue end1 = session1.endTime;
                    Date firstDate = end1 != null ? end1.value : null;
                    DateValue end2 = session2.endTime;
                    if (end2 != null) {
                        secondDate = end2.value;
                    }
                    return ImageHelper.compareDates(firstDate, secondDate);
                }
                // When either start is missing, the end times are not consulted, so two sessions
                // without start times compare as equal.
                DateValue firstStart = session1.startTime;
                Date firstDate = firstStart != null ? firstStart.value : null;
                DateValue secondStart = session2.startTime;
                if (secondStart != null) {
                    secondDate = secondStart.value;
                }
                return ImageHelper.compareDates(firstDate, secondDate);
            default:
                byte[] bytes1 = (byte[]) first;
                byte[] bytes2 = (byte[]) second;
                // Shorter arrays sort first; for example, lengths 2 and 3 give 2 - 3 = -1.
                if (bytes1.length != bytes2.length) {
                    return bytes1.length - bytes2.length;
                }
                for (int i = 0; i < bytes1.length; i++) {
                    byte byte1 = bytes1[i];
                    byte byte2 = bytes2[i];
                    if (byte1 != byte2) {
                        // Bytes compare as signed values, so 0x80 (-128) sorts before 0x01, since
                        // -128 - 1 = -129 is negative.
                        return byte1 - byte2;
                    }
                }
                // Reached only for equal lengths and identical contents.
                return 0;
        }
    }
}
