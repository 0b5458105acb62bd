/*
 * A lazily built shared gate whose isFeatureEnabled answers false for every feature id.
 */
package com.quamelor.moteur;

public class FeatureGate
{
private static FeatureGate instance;

private FeatureGate()
{
}



public static FeatureGate getInstance()
{
if(instance==null)
{
instance = new FeatureGate();
}

return instance ;
}



public boolean isFeatureEnabled(int featureId)
	{
	return false ;
	}
}
