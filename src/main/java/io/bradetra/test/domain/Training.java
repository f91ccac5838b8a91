/*
 * Describes one training video: its title, preview, duration, orientation, video reference and
 * category, all fixed at construction. The two constants give the integer codes for the
 * orientation field.
 */
package io.bradetra.test.domain;

public class Training {
	/**
	 * The constructor accepts any int as orientation and does not check it against these two
	 * values.
	 */
	public static final int VIDEO_ORIENTATION_PORTRAIT = 0;
	public static final int VIDEO_ORIENTATION_LANDSCAPE = 1;
	
	private String title;
	private String preview;
	private int duration;
	private int orientation;
	private String video;
	private TrainingCategoryType trainingCategory;
	
	public Training(String title, String preview, int duration, int orientation, String video, TrainingCategoryType trainingCategory) {
		this.title = title;
		this.preview = preview;
		this.duration = duration;
		this.orientation = orientation;
		this.video = video;
		this.trainingCategory = trainingCategory;
	}

	public String getTitle() {
		return title;
	}

	public String getPreview() {
		return preview;
	}

	public int getDuration() {
		return duration;
	}

	public int getOrientation() {
		return orientation;
	}

	public String getVideo() {
		return video;
	}

	public TrainingCategoryType getTrainingCategory() {
		return trainingCategory;
	}
}
