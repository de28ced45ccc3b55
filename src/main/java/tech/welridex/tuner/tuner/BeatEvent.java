/*
 * Map sent to Flutter for one beat; bar counts from 1 at four ticks per bar, so tick 9 gives bar
 * 3.
 */
package tech.welridex.tuner.tuner;

import java.util.HashMap;

import tech.welridex.tuner.tuner.metronome.BeatMark;

class BeatEvent extends HashMap<String, Object>  {

  final  MainActivity.MetronomeTask owner;

  final BeatMark beat;

  BeatEvent(MainActivity.MetronomeTask owner, BeatMark beat)  {

    super();
    this.owner = owner;
    this.beat = beat;
    this.put("biz", 0);
    this.put("bar", (owner.outer.metronome.getTickCount() / 4) + 1);
    this.put("beat", beat.accent);
  }
}
