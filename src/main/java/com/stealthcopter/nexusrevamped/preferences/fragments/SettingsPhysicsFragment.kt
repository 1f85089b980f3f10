/*
 * Shows the physics settings from its XML and adds no extra wiring.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import com.stealthcopter.nexusrevampedpro.R

class SettingsPhysicsFragment : SettingsFragment(R.xml.physics)
