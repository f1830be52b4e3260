/*
 * Contract for an action bar color holder that can set, fade and report its back and stroke
 * colors; IntentFactory reads the current pair to seed the next screen.
 */
package de.calrorix.customer.interfaces;

public interface ActionBarColors {
	int getHeight();
	void setColor(int color, int colorStroke);
	void updateColor();
	void setAlpha(float f);
    void fadeToColor(int endColor, int endStrokeColor);
    int getCurrentBackColor();
    int getCurrentStrokeColor();
    void fadeForceActionBar();
    void fadeForceActionBarOut();
    boolean isActionBarForced();
}
