/*
 * Tracks progress between 0 and 1 as a series of steps, each covering a share of whatever range is
 * still left. setStepVolume opens a step at the current value and restarts the timer, setStepValue
 * moves within that step, and getSpeed and getEta derive a rate and a remaining time from the
 * step's start. Each new value is also pushed into any forwarded ModuleProgress objects.
 */
package org.jalvirix.updatesys.client;

public class ModuleProgress {

    public boolean isIndeterminated() {
        return indeterminated;
    }

    private double value;
    /**
     * Fraction of the range left at the step's start (1 - startValue) that the current step
     * covers.
     */
    private double stepVolume;
    private double startValue;
    private boolean indeterminated;
    private long starttime;
    private boolean stepVolumeLocked = false;
    private double stepValue = 0;

    public double getStepValue() {
        return stepValue;
    }

    private Object stepID;
    private ModuleProgress[] forwarder;

    public ModuleProgress() {
        this.reset();
    }

    public ModuleProgress(ModuleProgress... forwarder) {
        this.forwarder = forwarder;

    }

    public void fillStep() {
        setStepValue(1.0);
    }

    /**
     * @return the value, or -1 while indeterminated
     */
    public double getValue() {
        return indeterminated ? -1 : value;
    }

    public void reset() {
        this.setIndeterminated(false);
        stepVolume = 0.0;
        startValue = 0.0;
        starttime = System.currentTimeMillis();
        setStepValue(0d);
    }

    public void setIndeterminated(boolean b) {

        this.indeterminated = b;
    }

    /**
     * @param v
     *            progress within the current step, capped at 1.0
     */
    public void setStepValue(double v) {
        v = Math.min(v, 1.0);

        this.stepValue = v;
        this.setIndeterminated(false);
        // For example, with startValue 0.4 and stepVolume 0.5, pre is 0.6 * 0.5 = 0.3, so v = 0.5
        // gives value 0.55 and the step ends at 0.7.
        double pre = ((1.0 - startValue) * stepVolume) / 1.0;
        value = startValue + (pre * v);

        if (forwarder != null) {
            for (ModuleProgress mp : forwarder) {
                // Each forwarded object gets this object's overall value as its own step value,
                // not this step's fraction.
                mp.setStepValue(value);
            }
        }

    }

    private double calculateValue(double stepValue, double startValue, double stepVolume) {
        stepValue = Math.min(stepValue, 1.0);

        double pre = ((1.0 - startValue) * stepVolume) / 1.0;
        return startValue + (pre * stepValue);
    }

    public void setStepValue(long current, long max) {

        // For example, 30 of 120 gives 0.25; a positive current over a max of zero gives infinity,
        // which is capped to 1.0.
        this.setStepValue(((double) current) / ((double) max));

    }

    public long getEta() {
        double speed = getSpeed();
        if (speed <= 0) {
            return -1;
        }
        // Remaining amount is the step's end minus the current value; with the numbers above, 0.7
        // - 0.55 = 0.15, and a speed of 0.05 per second gives an ETA of 3.
        double vol = (startValue + (1 - startValue) * stepVolume) - value;
        long ret = (long) (vol / speed);
        return ret;

    }

    /**
     * Returns the current Speed in ProgressUpdate per Sec.
     * 
     * @return
     */
    public double getSpeed() {
        long ms = System.currentTimeMillis() - starttime;
        return ((value - startValue) * 1000d) / (double) ms;
    }

    /**
     * @param stepVolume
     */
    public void setStepVolume(double stepVolume) {
        // While locked, the current step keeps its start value, volume and timer.
        if (isStepVolumeLocked()) {
            return;
        }
        this.starttime = System.currentTimeMillis();
        setIndeterminated(false);
        this.stepVolume = stepVolume;
        // The new step starts at the current overall value, so getSpeed measures only progress
        // made in this step.
        startValue = value;
        setStepValue(0d);

    }

    public void setStepVolumeLocked(boolean b) {
        this.stepVolumeLocked = b;
    }

    public boolean isStepVolumeLocked() {
        return stepVolumeLocked;
    }

    public void setStepID(Object stepIdentifier) {
        stepID = stepIdentifier;
    }

    public Object getStepID() {
        return stepID;
    }

}
