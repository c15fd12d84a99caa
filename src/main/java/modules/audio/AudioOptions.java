/*
 * Holds the audio settings as static fields shared with the rest of the module, shows them on a
 * form and persists them as one record. show calls init first so the form reflects the stored
 * record, then builds its widgets from the statics. OK in commandAction copies the widgets back
 * and calls save. init and save share one binary layout: a leading version 5, then fields in fixed
 * order, then the band table. Any new field must therefore sit at the same position in both.
 */
package modules.audio;

import app.compat.Codec;
import app.compat.Strings;
import app.core.App;
import app.core.ModulePlayer;
import app.core.ModuleRegistry;
import app.ui.AppContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class AudioOptions implements App, CommandListener {

  /**
   * volume, looping, channelMode, waveMode and showCover are stored and loaded by the record but
   * never shown on this form.
   */
  public static int volume = 100;
  public static boolean looping = false;

  public static int seekSeconds = 10;

  // 0 - ModulePlayer.sampleRates.length:
  public static int sampleRateIndex = 0;

  // 0 - 2:
  public static int tagOrderIndex = 1;

  public static int channelMode = 0;

  public static int waveMode = 0;

  public static boolean useAccelerometer = false;
  public static boolean showCover = false;
  public static boolean showProgress = true;
  public static int id3Encoding = 0;
  public static String tagFields = "author, title, album";

  public static boolean autoScan = false;
  /**
   * Maps Integer band centre frequency to Integer band level; it is filled by the equalizer form
   * and by init.
   */
  public static Hashtable bandLevels = new Hashtable();

  private Object returnScreen;
  private TextField seekField;
  private ChoiceGroup flagGroup;
  private ChoiceGroup sampleRateGroup;
  private ChoiceGroup tagOrderGroup;
  private TextField tagField;

  public final void show(final Object next) {
    returnScreen = next;
    init();

    Form form = new Form(ModuleRegistry.getClassName(this.getClass().getName()));

    flagGroup = new ChoiceGroup(Strings.getString(this, 160),
                                ChoiceGroup.MULTIPLE);

    // 0
    flagGroup.append(Strings.getString(this, 334), null);
    // Item indices 0 to 2 must match the isSelected indices read in commandAction.
    flagGroup.setSelectedIndex(0, autoScan);

    // 1
    flagGroup.append(Strings.getString(this, 162), null);
    flagGroup.setSelectedIndex(1, showProgress);

    // 2
    flagGroup.append(Strings.getString(this, 266), null);
    flagGroup.setSelectedIndex(2, useAccelerometer);

    seekField = new TextField(Strings.getString(this, 163),
                              Integer.toString(seekSeconds),
                              4, TextField.NUMERIC);

    sampleRateGroup = new ChoiceGroup(Strings.getString(this, 268),
                                      ChoiceGroup.EXCLUSIVE);

    for (int i = 0; i < ModulePlayer.sampleRates.length; i++) {
      sampleRateGroup.append(Integer.toString(ModulePlayer.sampleRates[i]) + " "
                             +Strings.getString(this, 263), null);
    }

    // sampleRateIndex must be a valid index into ModulePlayer.sampleRates, or setSelectedIndex
    // throws.
    sampleRateGroup.setSelectedIndex(sampleRateIndex, true);

    tagOrderGroup = new ChoiceGroup(Strings.getString(this, 269),
                                    ChoiceGroup.EXCLUSIVE);

    // 0
    tagOrderGroup.append(Strings.getString(this, 270), null);

    // 1
    tagOrderGroup.append(Strings.getString(this, 271), null);

    // 2
    tagOrderGroup.append(Strings.getString(this, 272), null);

    tagOrderGroup.setSelectedIndex(tagOrderIndex, true);

    tagField = new TextField(Strings.getString(this, 333),
                             tagFields, 256, TextField.ANY);

    form.append(flagGroup);
    form.append(tagField);
    form.append(seekField);
    form.append(sampleRateGroup);
    form.append(tagOrderGroup);

    form.addCommand(new Command(Strings.getString(this, 40), Command.OK, 1));
    form.addCommand(new Command(Strings.getString(this, 41), Command.BACK, 2));
    form.setCommandListener(this);

    AppContext.screenManager.show(form);
  }

  public void commandAction(final Command command, final Displayable d) {
    // Only OK applies and saves; any other command leaves the statics unchanged.
    if (command.getCommandType() == Command.OK) {
      autoScan = flagGroup.isSelected(0);
      showProgress = flagGroup.isSelected(1);
      useAccelerometer = flagGroup.isSelected(2);
      try {
        seekSeconds = Integer.parseInt(seekField.getString());
      } catch (NumberFormatException e) {
        // An empty or incomplete entry keeps the previous value.
      }
      sampleRateIndex = sampleRateGroup.getSelectedIndex();
      tagOrderIndex = tagOrderGroup.getSelectedIndex();
      tagFields = tagField.getString();

      save();
    }

    // Every command returns to the screen given to show.
    AppContext.screenManager.show(returnScreen);
  }

  public final void init() {
    // DefaultEncoding
    String s = AppContext.midlet.getAppProperty("ID3-Encoding");

    // When the application property is present it sets id3Encoding. The value stored in the record
    // is read and discarded below, so the property or the default 0 decides it.
    if (s != null) {
      id3Encoding = Codec.encodingIndex(s);
    }

    try {
      byte[] bytes =
        ModuleRegistry.readRecord(this.getClass().getName());

      // A missing or empty record leaves every static at its current value.
      if (bytes == null || bytes.length == 0) return;

      DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));

      // A record written with any other version is ignored entirely.
      if (in.readInt() != 5) {
        in.close();
        return;
      }

      // VolumeIndex
      volume = in.readInt();

      // LoopIndex
      looping = in.readBoolean();

      // SeekIndex
      seekSeconds = in.readInt();

      // SampleRateIndex
      sampleRateIndex = in.readInt();

      // TagOrderIndex
      tagOrderIndex = in.readInt();

      // ChannelModeIndex
      channelMode = in.readInt();

      // VisModuleIndex
      waveMode = in.readInt();

      // UseAccelerometer
      useAccelerometer = in.readBoolean();

      // ShowCover
      showCover = in.readBoolean();

      // ShowProgress
      showProgress = in.readBoolean();

      // DefaultEncoding
      in.readInt();

      // TagFields
      tagFields = in.readUTF();

      // AutoScan
      autoScan = in.readBoolean();

      // The band table is a count followed by that many frequency and level pairs; clearing first
      // drops bands absent from the record.
      int bandCount = in.readInt();
      bandLevels.clear();

      for (int i = 0; i < bandCount; i++) {
        bandLevels.put(new Integer(in.readInt()), new Integer(in.readInt()));
      }

      in.close();
    } catch (Exception e) {
      // A failed read keeps whichever fields were already assigned before the error.
      e.printStackTrace();
    }
  }

  public final void save() {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      DataOutputStream out = new DataOutputStream(baos);
      // This must equal the version init checks for.
      out.writeInt(5);

      // VolumeIndex
      out.writeInt(volume);

      // LoopIndex
      out.writeBoolean(looping);

      // SeekIndex
      out.writeInt(seekSeconds);

      // SampleRateIndex
      out.writeInt(sampleRateIndex);

      // TagOrderIndex
      out.writeInt(tagOrderIndex);

      // ChannelModeIndex
      out.writeInt(channelMode);

      // VisModuleIndex
      out.writeInt(waveMode);

      // UseAccelerometer
      out.writeBoolean(useAccelerometer);

      // ShowCover
      out.writeBoolean(showCover);

      // ShowProgress
      out.writeBoolean(showProgress);

      // DefaultEncoding
      out.writeInt(id3Encoding);

      // TagFields
      out.writeUTF(tagFields);

      // AutoScan
      out.writeBoolean(autoScan);

      // EQSetting
      out.writeInt(bandLevels.size());

      // Hashtable order is unspecified, which init tolerates because it rebuilds the table by key.
      for (Enumeration e = bandLevels.keys(); e.hasMoreElements();) {
        Integer freq = (Integer)e.nextElement();
        Integer level = (Integer)bandLevels.get(freq);
        out.writeInt(freq.intValue());
        out.writeInt(level.intValue());
      }

      // DataOutputStream writes straight into baos, so the bytes are complete before closing.
      byte[] bytes = baos.toByteArray();
      out.close();

      // The record key is the class name, the same key init reads.
      ModuleRegistry.writeRecord(this.getClass().getName(), bytes);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
