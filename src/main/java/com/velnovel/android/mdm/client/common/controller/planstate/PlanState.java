/*
 * The contract each plan setup step meets: the machine attaches itself to a state, then forwards
 * enter, advance, rollback, isValid and cancel to it, and getStateId tells the steps apart.
 */
package com.velnovel.android.mdm.client.common.controller.planstate;

import com.velnovel.android.mdm.client.common.controller.PlanStateController;

public interface PlanState {
	void attach(PlanStateMachine machine);
	void enter(PlanStateController controller);
	boolean advance(PlanStateController controller);
	boolean rollback(PlanStateMachine machine, PlanStateController controller);
	boolean isValid(PlanStateController controller);
	void cancel();
	
	int getStateId();
}
