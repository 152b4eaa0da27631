package com.welbezo.bugtale.agent.stats;

/**
 * Invocation counts of the methods ReqInvTransformer counts: the generated DynInst$<n>.mE()
 * (DynInstGenerator) adds one to rSC<n> on each entry of the method with id n.
 */
public class ReqInvStats {
	public static int rSC0, rSC1, rSC2, rSC3, rSC4, rSC5, rSC6, rSC7, rSC8, rSC9, rSC10, rSC11, rSC12,
		rSC13, rSC14, rSC15, rSC16, rSC17, rSC18, rSC19, rSC20, rSC21, rSC22, rSC23, rSC24, rSC25, rSC26,
		rSC27, rSC28, rSC29, rSC30, rSC31;
}
