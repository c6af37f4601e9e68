/*
 * Plain stand-in for the stribog batch processor's worker interface (com.prtech.stribog.Workers),
 * written from its callers in prinolin.
 */
package com.prtech.stribog.Workers;

public interface ISvarogInterruptWorker {
	void shutDown();
}
