/*
 * Captures the date and time once per request and honors a redefined today from CdTimeUtils when
 * one is set, so each caller sharing this object sees the same values.
 */
package rallemex.iccube.olap.component.context;

import rallemex.common.utils.CdTimeUtils;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class OlapEngineRequestDateTime {
    @Nullable
    private final LocalDate redefinedToday;
    private final LocalDate today;
    private final LocalDateTime now;

    public OlapEngineRequestDateTime() {
        redefinedToday = CdTimeUtils.redefinedToday();
        today = redefinedToday != null ? redefinedToday : LocalDate.now();
        // now joins the effective date with the current time of day, truncated to whole seconds.
        now = today.toLocalDateTime(LocalTime.now()).withMillisOfSecond(0);
    }

    @Nullable
    public LocalDate getRedefinedToday() {
        return redefinedToday;
    }

    public LocalDate getToday() {
        return today;
    }

    public LocalDateTime getNow() {
        return now;
    }

    /**
     * Computed again on each call, so it does not share the snapshot taken by an instance.
     */
    public static LocalDate today() {
        final LocalDate today = CdTimeUtils.redefinedToday();
        return today != null ? today : LocalDate.now();
    }
}
