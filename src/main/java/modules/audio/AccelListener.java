/*
 * Builds an equalizer form with one interactive gauge per AMMS equalizer band, and mirrors each
 * band's level into AudioOptions.bandLevels keyed by centre frequency. The constructor refuses to
 * build on devices without the equalizer class. buildBands must then be called to fetch the global
 * equalizer and add the gauges. After that, itemStateChanged turns gauge moves into band levels.
 * Any command shows the screen passed to the constructor.
 */
package modules.audio;

import app.compat.AppUtil;
import app.compat.Strings;

import app.ui.AppContext;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

public final class AccelListener extends Form
  implements CommandListener, ItemStateListener {

  private Object returnScreen;

  private EqualizerControl equalizer;
  private Gauge[] bandGauges;
  private Integer[] bandFreqs;
  private String[] bandLabels;
  private int minLevel;
  private int maxLevel;
  private int levelStep;

  public AccelListener(final Object next) {
    super("");

    setTitle(Strings.getString(this, 262));

    returnScreen = next;

    if (!AppUtil.hasClass("javax.microedition.amms.control.audioeffect.EqualizerControl")) {
      // Thrown without being declared by the constructor
      throw AccelListener.<RuntimeException>rethrow(new ClassNotFoundException());
    }

    addCommand(new Command(Strings.getString(this, 40), Command.OK, 1));
    setCommandListener(this);
    setItemStateListener(this);
  }

  public final void buildBands() {
    if (equalizer != null) return;

    equalizer = (EqualizerControl)GlobalManager.getControl("javax.microedition.amms.control.audioeffect.EqualizerControl");

    if (equalizer == null) return;

    equalizer.setEnabled(true);
    minLevel = equalizer.getMinBandLevel();
    maxLevel = equalizer.getMaxBandLevel();
    // levelStep serves as both the gauge maximum and the conversion scale; a range of -1500..1500
    // gives 30 steps.
    levelStep = (maxLevel - minLevel) / 100;

    bandGauges = new Gauge[equalizer.getNumberOfBands()];
    bandFreqs = new Integer[bandGauges.length];
    bandLabels = new String[bandGauges.length];

    for (int i = 0; i < bandGauges.length; i++) {
      bandFreqs[i] = new Integer(equalizer.getCenterFreq(i));
      // A stored level for this frequency wins over the device's level; otherwise the device level
      // is recorded so the next save keeps it.
      Integer value = (Integer)AudioOptions.bandLevels.get(bandFreqs[i]);

      if (value != null) {
        // Load EQ setting from options
        equalizer.setBandLevel(value.intValue(), i);
      } else {
        // Generate new EQ setting
        value = new Integer(equalizer.getBandLevel(i));
        AudioOptions.bandLevels.put(bandFreqs[i], value);
      }

      // AMMS centre frequencies are in milliHertz: 1500000 gives "1.500" with unit string 264, and
      // 60000 gives "60" with unit string 263.
      bandLabels[i] = ((bandFreqs[i].intValue() >= 1000000)

                       ? ((Integer.toString(bandFreqs[i].intValue()
                                            / 1000000))

                       + ((bandFreqs[i].intValue()/1000%1000 > 0)
                       ? (("."+Integer.toString(bandFreqs[i].intValue()
                                               /1000%1000)))
                          : "")

                       + " "+Strings.getString(this, 264))
                       : (Integer.toString(bandFreqs[i].intValue()/1000)

                       +" "+Strings.getString(this, 263))) + ": ";

      // The label shows millibels divided by 100 with a sign, so 300 gives "+3". The position is
      // linear, so with -1500..1500 and 30 steps, level 0 sits at 15.
      bandGauges[i] = new Gauge(bandLabels[i] + (value.intValue() >= 0 ? "+"
                                : "") + Integer.toString(value.intValue() / 100) + " "
                                + Strings.getString(this, 265), true, levelStep,
                                (value.intValue() - minLevel) * levelStep / (maxLevel - minLevel));
      append(bandGauges[i]);
    }
  }

  public final void itemStateChanged(final Item item) {
    for (int i = 0; i < bandGauges.length; i++) {
      if (item == bandGauges[i]) {
        // This is the inverse of the mapping in buildBands: with -1500..1500 and 30 steps, value
        // 15 gives -1500 + 3000*15/30 = 0.
        int newLevel = minLevel + (maxLevel - minLevel) * bandGauges[i].getValue()
                       / levelStep;
        bandGauges[i].setLabel(bandLabels[i] + (newLevel >= 0 ? "+" : "") + Integer.toString(newLevel / 100) + " " + Strings.getString(this, 265));
        equalizer.setBandLevel(newLevel, i);
        // Keeping the options table in step lets AudioOptions.save persist the new level.
        AudioOptions.bandLevels.put(bandFreqs[i], new Integer(newLevel));
        break;
      }
    }
  }

  public final void commandAction(final Command command, final Displayable d) {
    AppContext.screenManager.show(returnScreen);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }
}
