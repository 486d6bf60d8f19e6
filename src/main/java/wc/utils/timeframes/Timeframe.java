/*
 * Builds named time windows, each with a matching earlier window for comparison, from two anchors
 * that move a date-time to a period's start and to its end. The builder fills the anchors from
 * field and unit names given as strings. currentWindow applies the start anchor to the current
 * time, and the stop anchor to that result. It then derives the comparison period from the same
 * anchors.
 */
package wc.utils.timeframes;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalField;
import java.time.temporal.TemporalUnit;
import java.time.temporal.WeekFields;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Timeframe {

    private static final String TAG = "Timeframe";

    /**
     * The conversion goes through ZonedDateTime, so a local time in a daylight-saving gap or
     * overlap is resolved by java.time's zone rules before the millisecond value is taken.
     */
    public static long toEpochMillis(LocalDateTime localDateTime, ZoneId zoneId) {
        return localDateTime.atZone(zoneId).toInstant().toEpochMilli();
    }

    public static long toEpochMillis(LocalDateTime localDateTime) {
        return toEpochMillis(localDateTime, ZoneId.systemDefault());
    }

    private String name;
    private final Anchor startAnchor = new Anchor();
    private final Anchor stopAnchor = new Anchor();

    private Timeframe() {
    }

    public String getName() {
        return name;
    }

    /**
     * Example: the start anchor sets HOUR_OF_DAY to 0, and the stop anchor adds DAYS 1. At 14:37
     * the start becomes 00:00 today. Reapplying changes nothing, so one day is subtracted and the
     * comparison start is 00:00 yesterday. The stop is 23:59:59 today.
     */
    public Window currentWindow(ZoneId zoneId) {
        LocalDateTime start = startAnchor.apply(LocalDateTime.now(zoneId));
        LocalDateTime compStart = startAnchor.apply(start);
        // Applying the anchor a second time only moves the time when it has unit offsets, so a
        // fields-only anchor would give a comparison window equal to the current one. Stepping
        // back by the stop anchor's units, or one day when it has none, gives the period before.
        if (start.isEqual(compStart)) {
            for (Map.Entry<TemporalUnit, Integer> entry : stopAnchor.unitOffsets.entrySet()) {
                compStart = compStart.minus(entry.getValue(), entry.getKey());
            }
            if (start.isEqual(compStart)) {
                compStart = compStart.minusDays(1);
            }
        }
        // Subtracting one second makes each stop the last whole second inside its period, not the
        // next period's start.
        return new Window(name, start, stopAnchor.apply(start).minus(1, ChronoUnit.SECONDS),
                compStart, stopAnchor.apply(compStart).minus(1, ChronoUnit.SECONDS));
    }

    /**
     * Immutable value holding one period and its comparison period; both stops are inclusive.
     */
    public static class Window {
        private final String name;
        private final LocalDateTime start;
        private final LocalDateTime stop;
        private final LocalDateTime compareStart;
        private final LocalDateTime compareStop;

        public Window(String name, LocalDateTime start, LocalDateTime stop, LocalDateTime compareStart, LocalDateTime compareStop) {
            this.name = name;
            this.start = start;
            this.stop = stop;
            this.compareStart = compareStart;
            this.compareStop = compareStop;
        }

        public String getName() {
            return name;
        }

        public LocalDateTime getStart() {
            return start;
        }

        public LocalDateTime getStop() {
            return stop;
        }

        public LocalDateTime getCompareStart() {
            return compareStart;
        }

        public LocalDateTime getCompareStop() {
            return compareStop;
        }

        @Override
        public String toString() {
            return "TimeframeEntry{" +
                    "name=" + name +
                    ", start=" + start +
                    ", stop=" + stop +
                    ", compareStart=" + compareStart +
                    ", compareStop=" + compareStop +
                    '}';
        }
    }


    /**
     * Moves a date-time in two steps: first it sets each field, then it adds each unit offset,
     * both in map insertion order.
     */
    private static class Anchor {
        //a set of time fields
        private final Map<TemporalField, Integer> fieldOffsets = new LinkedHashMap<>();
        private final Map<TemporalUnit, Integer> unitOffsets = new LinkedHashMap<>();

        /**
         * These defaults are inserted first, so they stay first in the map; a builder call that
         * sets one of them again replaces the value but not its position.
         */
        private Anchor() {
            //ensure that localdatetime always defaults to the top of the hour
            fieldOffsets.put(ChronoField.MINUTE_OF_HOUR, 0);
            fieldOffsets.put(ChronoField.SECOND_OF_MINUTE, 0);
            fieldOffsets.put(ChronoField.NANO_OF_SECOND, 0);
        }

        /**
         * Setting a field can fail with DateTimeException when the value is outside the field's
         * range for that date. Adding units rolls over into larger fields, for example 23:00 plus
         * 2 HOURS gives 01:00 the next day.
         */
        public LocalDateTime apply(final LocalDateTime dateTime) {
            LocalDateTime ldt = LocalDateTime.from(dateTime);
            for (Map.Entry<TemporalField, Integer> entry : fieldOffsets.entrySet()) {
                ldt = ldt.with(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<TemporalUnit, Integer> entry : unitOffsets.entrySet()) {
                ldt = ldt.plus(entry.getValue(), entry.getKey());
            }
            return ldt;
        }

        /**
         * Adds only the unit offsets, leaving every field setting out.
         */
        public LocalDateTime applyUnits(final LocalDateTime dateTime) {
            LocalDateTime ldt = LocalDateTime.from(dateTime);
            for (Map.Entry<TemporalUnit, Integer> entry : unitOffsets.entrySet()) {
                ldt = ldt.plus(entry.getValue(), entry.getKey());
            }
            return ldt;
        }
    }

    public static class TimeframeBuilder {
        private final Timeframe instance;

        public TimeframeBuilder() {
            instance = new Timeframe();
        }

        public TimeframeBuilder setName(String name) {
            instance.name = name;
            return this;
        }

        //methods to add components to
        //start anchor
        public TimeframeBuilder startAddWith(String field, int value) {
            //the ChronoField.DAY_OF_WEEK is not an acceptable value
            // as it always performs a 1 to 7 standard with no week start support
            if (field.equalsIgnoreCase("day_of_week")) {
                WeekFields weekFields = WeekFields.of(Locale.getDefault(Locale.Category.FORMAT));
                instance.startAnchor.fieldOffsets.put(weekFields.dayOfWeek(), value);
            } else {
                // ChronoField.valueOf needs the exact constant name, such as HOUR_OF_DAY, and
                // throws IllegalArgumentException otherwise; only the day_of_week check above
                // ignores case.
                instance.startAnchor.fieldOffsets.put(ChronoField.valueOf(field), value);
            }
            return this;
        }

        public TimeframeBuilder startAddPlus(String unit, int value) {
            // The unit name must match a ChronoUnit constant exactly, such as DAYS. Adding the
            // same unit twice keeps only the last value.
            instance.startAnchor.unitOffsets.put(ChronoUnit.valueOf(unit), value);
            return this;
        }

        //stop anchor
        public TimeframeBuilder stopAddWith(String field, int value) {
            if (field.equalsIgnoreCase("day_of_week")) {
                WeekFields weekFields = WeekFields.of(Locale.getDefault(Locale.Category.FORMAT));
                // WeekFields numbers the days 1 to 7 from the locale's first day of week, so value
                // 1 means Monday in some locales and Sunday in others.
                instance.stopAnchor.fieldOffsets.put(weekFields.dayOfWeek(), value);
            } else {
                instance.stopAnchor.fieldOffsets.put(ChronoField.valueOf(field), value);
            }
            return this;
        }

        public TimeframeBuilder stopAddPlus(String unit, int value) {
            instance.stopAnchor.unitOffsets.put(ChronoUnit.valueOf(unit), value);
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy, so later setter calls on this builder
         * still change the built Timeframe.
         */
        public Timeframe build() {
            return instance;
        }
    }
}
