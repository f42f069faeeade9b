/*
 * Groups numeric limits, named for comments, diaries, feedback, plans, stage goals and user
 * profile fields, together with a nested set of three range codes.
 */
package com.dornevel.unity;

public final class Constant {
	public static final int MAX_COMMENT = 500;
	public static final int MAX_DIARY = 100;
	public static final int MAX_FEED_BACK = 1000;

	public static final int MAX_MASTER_PLAN_CONTENT = 1000;
	public static final int MAX_MASTER_PLAN_TITLE = 30;
	public static final int MAX_PLAN_CLOSE_REASON = 200;
	public static final int MAX_PLAN_CONTENT = 200;
	public static final int MAX_PLAN_DAY = 60;
	public static final int MAX_PLAN_TITLE = 30;
	public static final int MAX_STAGE_GOAL_CONTENT = 500;
	public static final int MAX_STAGE_GOAL_TITLE = 30;
	public static final int MAX_USER_CAREER = 15;
	public static final int MAX_USER_NAME = 15;
	public static final int MAX_USER_SCHOOL = 30;
	public static final int MAX_USER_SIGN = 100;
	public static final int MAX_USER_TAG = 30;
	/**
	 * Together with MAX_PLAN_DAY this gives the pair 2 and 60.
	 */
	public static final int MIN_PLAN_DAY = 2;

    /**
     * Three distinct int codes, 0, 1 and 2, named IN, AFTER and BEFORE, so callers can compare
     * against them.
     */
    public static final class Range {
        public static final int IN = 0;
        public static final int AFTER = 1;
        public static final int BEFORE = 2;
    }
	
}
