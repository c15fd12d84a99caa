/*
 * Shows a titled form with a progress gauge and a message line, taking progress from long tasks
 * through the ProgressListener calls. Each value or maximum change refreshes the gauge label as a
 * percentage or as value / maximum; the cancelled flag is only stored for the running task to
 * poll.
 */
package app.core;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import app.compat.ProgressListener;

public final class ProgressForm extends Form implements ProgressListener
{
    private Gauge progress;
    private StringItem label;
    private boolean percentMode;
    private boolean cancelled;

    public ProgressForm()
    {
        super("Please, wait...");

        percentMode = true;

        // Non-interactive gauge starting at 0 of 1.
        this.progress = new Gauge("0%", false, 1, 0);
        progress.setLayout(Item.LAYOUT_EXPAND);
        this.label = new StringItem(null, "");
        label.setLayout(Item.LAYOUT_EXPAND);
        append(progress);
        append(label);
    }

    private void updateLabel()
    {
        // Integer percentage: value 3 of maximum 8 shows 300/8 = 37%.
        if (percentMode)
            progress.setLabel(Integer.toString(progress.getValue()*100/progress.getMaxValue())+"%");
        else
            progress.setLabel(Integer.toString(progress.getValue()) + " / " + Integer.toString(progress.getMaxValue()));
    }

    public final void setMaximum(int maximum)
    {
        // A maximum of at least 1 keeps the percentage from dividing by zero.
        if (maximum <= 0)
            maximum = 1;

        progress.setMaxValue(maximum);
        updateLabel();
    }

    public final void setProgress(int value)
    {
        // A value past the maximum raises the maximum, so the label reads 100%.
        if (progress.getMaxValue() < value)
            progress.setMaxValue(value);
        
        progress.setValue(value);
        updateLabel();
    }

    public final void extendMaximum(int change)
    {
        setMaximum(progress.getMaxValue()+change);
    }

    public final void advance(int count)
    {
        setProgress(progress.getValue()+count);
    }

    public final void setMessage(String title)
    {
        label.setText(title);
    }

    public final int getMaximum()
    {
        return progress.getMaxValue();
    }

    public final String getMessage()
    {
        return label.getText();
    }

    public final void setPercentMode(boolean percentMode)
    {
        // Takes effect at the next value or maximum change.
        this.percentMode = percentMode;
    }

    public final void setCancelled(boolean cancelled)
    {
        this.cancelled = cancelled;
    }

    public final boolean isCancelled()
    {
        return cancelled;
    }
}
