/*
 * Holds one shared Issue in a static field; null until assigned.
 */
package com.cyraren.hcknewsstand.core;

import com.cyraren.hcknewsstand.core.object.Issue;

public class ActivityData {
	public static Issue issueToIssueActivity = null;
}
