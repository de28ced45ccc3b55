/*
 * Map of one detected frequency and sound level, sent to Flutter on the pitch channel.
 */
package tech.welridex.tuner.tuner;

import java.util.HashMap;

class PitchEvent extends HashMap<String, Object>  {

  final double frequency;

  final double dbspl;


  PitchEvent(MainActivity activity, double frequency, double dbspl)  {
    super();
    this.frequency = frequency;
    this.dbspl = dbspl;

    this.put("frequency", frequency);
    this.put("dbspl", dbspl);
  }
}
