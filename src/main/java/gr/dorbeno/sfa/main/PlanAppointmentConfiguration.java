/*
 * Holds fixed settings for planning appointments: a shift whose start and end DateData are set to
 * (9, 0) and (17, 0), plus a meeting duration and a gap between meetings taken from the
 * constructor with fallbacks.
 */
package gr.dorbeno.sfa.main;

import gr.dorbeno.sfa.utils.date.DateData;

class PlanAppointmentConfiguration {

    private DateData mStartShiftTime = new DateData();
    private DateData mEndShiftTime;
    private DateData mMeetingDuration;
    private DateData mTimeBetweenMeetings;

    PlanAppointmentConfiguration(int meetingDuration, int timeBetweenMeetings) {

        mStartShiftTime.set(9, 0);

        mEndShiftTime = new DateData();
        mEndShiftTime.set(17, 0);

        mMeetingDuration = new DateData();

        // A positive duration is stored as set(0, meetingDuration); zero or negative falls back to
        // set(1, 0).
        if (meetingDuration > 0) {
            mMeetingDuration.set(0, meetingDuration);
        } else {
            mMeetingDuration.set(1, 0);
        }

        mTimeBetweenMeetings = new DateData();

        // Zero is kept as no gap; only negative values fall back to set(0, 30), so -5 gives 30.
        if (timeBetweenMeetings >= 0) {
            mTimeBetweenMeetings.set(0, timeBetweenMeetings);
        } else {
            mTimeBetweenMeetings.set(0, 30);
        }

    }

    /**
     * Each getter returns the stored DateData object itself, so a caller that calls set on it
     * changes this configuration.
     */
    DateData getStartShiftTime() {
        return mStartShiftTime;
    }

    DateData getEndShiftTime() {
        return mEndShiftTime;
    }

    DateData getMeetingDuration() {
        return mMeetingDuration;
    }

    DateData getTimeBetweenMeetings() {
        return mTimeBetweenMeetings;
    }
}
