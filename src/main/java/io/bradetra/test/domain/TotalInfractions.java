/*
 * Counts occurrences for one infraction type. The count starts from a given total and
 * addInfraction raises it by one per call.
 */
package io.bradetra.test.domain;

public class TotalInfractions {
	private InfractionType infractionType;
	private int total;
	
	public TotalInfractions(InfractionType infractionType, int total) {
		this.infractionType = infractionType;
		this.total = total;
	}

	public InfractionType getInfractionType() {
		return infractionType;
	}

	public int getTotal() {
		return total;
	}
	
	public void addInfraction() {
		total++;
	}
}
