package com.Caldarel.Tablawi;

/**
 * Base of the dashboard-style screens (ActionBarListDashboardActivity); it shares AndromoActivity's
 * toolbar set-up and adds nothing of its own.
 */
public abstract class DashboardActivity extends AndromoActivity
{
}
