package app.core;

import com.alsator.template.valueObjects.DateValue;

import com.alsator.template.valueObjects.ContainerSession;

import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;
import java.util.Date;

public final class ValueComparator implements Comparator {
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
    public final int compare(Object obj, Object obj2) {
        DateValue dateValue;
        switch (this.mode) {
            case 0:
                ContainerSession containerSession = (ContainerSession) obj;
                ContainerSession containerSession2 = (ContainerSession) obj2;
                Intrinsics.checkNotNullParameter(containerSession, "session1");
                Intrinsics.checkNotNullParameter(containerSession2, "session2");
                DateValue dateValue2 = containerSession.startTime;
                Date date = null;
                // Sessions with the same start time are ordered by end time.
                if (dateValue2 != null && (dateValue = containerSession2.startTime) != null && Intrinsics.areEqual((Date) dateValue2.value, (Date) dateValue.value)) {
                    DateValue dateValue3 = containerSession.endTime;
                    Date date2 = dateValue3 != null ? (Date) dateValue3.value : null;
                    DateValue dateValue4 = containerSession2.endTime;
                    if (dateValue4 != null) {
                        date = (Date) dateValue4.value;
                    }
                    // Null end times sort before non-null ones, as compareDates defines.
                    return ImageHelper.compareDates(date2, date);
                }
                DateValue dateValue5 = containerSession.startTime;
                Date date3 = dateValue5 != null ? (Date) dateValue5.value : null;
                DateValue dateValue6 = containerSession2.startTime;
                if (dateValue6 != null) {
                    date = (Date) dateValue6.value;
                }
                return ImageHelper.compareDates(date3, date);
            default:
                byte[] bytes1 = (byte[]) obj;
                byte[] bytes2 = (byte[]) obj2;
                // A shorter array sorts first whatever its contents, so this is not lexicographic.
                if (bytes1.length != bytes2.length) {
                    return bytes1.length - bytes2.length;
                }
                for (int i = 0; i < bytes1.length; i++) {
                    byte byte1 = bytes1[i];
                    byte byte2 = bytes2[i];
                    if (byte1 != byte2) {
                        // Bytes compare as signed values, so 0x80 and above sort before 0x00.
                        return byte1 - byte2;
                    }
                }
                return 0;
        }
    }
}
