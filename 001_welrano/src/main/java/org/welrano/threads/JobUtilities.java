package org.welrano.threads;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Scheduling of user jobs in groups.
 */
public final class JobUtilities {

	private JobUtilities() {}

	/**
	 * The job priorities of org.eclipse.core.runtime.jobs.Job.
	 */
	public enum Priority {
		LONG(Job.LONG);

		final int value;

		Priority(int value) {
			this.value = value;
		}
	}

	/**
	 * Jobs that run together, one at a time.
	 */
	public static class JobGroup extends org.eclipse.core.runtime.jobs.JobGroup {
		public JobGroup() {
			super(JobGroup.class.getName(), 1, 0);
		}
	}

	/**
	 * Schedules the job as a job the user started (not a system job), with the priority, in the group.
	 */
	public static void scheduleUser(Priority priority, JobGroup group, Job job) {
		job.setPriority(priority.value);
		job.setJobGroup(group);
		job.setSystem(false);
		job.schedule();
	}
}
