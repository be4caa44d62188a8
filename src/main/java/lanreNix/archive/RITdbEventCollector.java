/*
 * Archives event messages that arrive over MQTT into RITdb container files. An equipEventsMarker
 * "start" message opens a new container at a given path. Later equipEvents messages add their rows
 * to that container. An "end" marker finishes the inserts, stamps the end time and closes the
 * file. The container, dbIsOpen, containerStartTime and eventTime are shared across calls to
 * passSmToApp, so a start marker must come before the events that belong to its file.
 */
package lanreNix.archive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

import rtalk.portal.RtalkAppPortal;
import rtalk.portal.RtalkMqttConnector;
import rtalk.ritdb.RITdbContainer;
import rtalk.ritdb.RITdbUtilities;
import rtalk.ritdb.RitdbEvent;
import rtalk.ritdb.RitdbException;
import rtalk.sm.SystemMessage;
import rtalk.util.RtalkLoggerInterface;

public class RITdbEventCollector extends RtalkAppPortal {
  private boolean verbose = false;
  String _timeZone;
  /**
   * main must assign this before the constructor runs, because displayArgList iterates over it.
   */
  static String passedArgs[];
  HashMap<String, String> _args;
  RtalkLoggerInterface logger;
  RITdbContainer container;
  /**
   * Zero means no event has been stored yet in the current container; each start marker resets it.
   */
  private long containerStartTime = 0;
  /**
   * Time of the most recently inserted event; the end marker uses it as the container's end time.
   */
  private long eventTime;
  boolean dbIsOpen = false;
  private static int qos = 0;
  private String nodeId;

  public RITdbEventCollector(final HashMap<String, String> args) throws SQLException, FileNotFoundException, IOException, Exception {
     _args = args;
     displayArgList();
     if (_args.containsKey("verbose"))
        verbose = true;
     if (args.containsKey("tz"))
        _timeZone = args.get("tz");
     // The node name is set between initConnection and createConnection, so the connection is
     // created under that name.
     initConnection(args);
     _connection._nodeName = "ArchiverSimple";
     createConnection(_args);
     logger = this;
     RITdbUtilities.sqliteConnected();
  }

  @Override
  public void finishConnection(final RtalkMqttConnector conn) {
	  // In MQTT topic filters, '+' matches one level and '#' matches the rest, so any three
	  // leading levels are accepted before the API name.
	  this._connection.subscribeBasic("+/+/+/equipLogRule/#", qos);
	  this._connection.subscribeBasic("+/+/+/equipEvents/#", qos);
	  this._connection.subscribeBasic("+/+/+/equipEventsMarker/#", qos);
    super.finishConnection(conn);
  }

  private void displayArgList() {
    String argList = "";
    // For example, arguments ["verbose", "tz=UTC"] give " verbose tz=UTC".
    for (int i = 0; i < passedArgs.length; i++)
      argList += (" " + passedArgs[i]);
    System.out.println("ArgsPassedTo Archiver: " + argList);
  }

  @Override
  public void passSmToApp(final SystemMessage sysMsg) {
    final String channel = sysMsg.getChannel();
    int eventMsgCount = 0;
    String evFilePath = null;
    switch (sysMsg.getApi()) {
    case "equipEvents":
      // Events that arrive before any start marker, or after a failed open, are dropped.
      if (!dbIsOpen) {
        System.err.println("ArchiverMain.passSmToApp: tried to write event with no output file open");
        return;
      }
      /* a message can contain any number of events */
      boolean isFirstEvInMsg = true;
      // Rewinds the payload so the loop can read events back to back; the loop only ends at the
      // first invalid event, which marks the end of the payload.
      sysMsg.rewind();
      int evCount = 0;
      while (true) {
        final RitdbEvent ev = new RitdbEvent(sysMsg._payload);
        if (!ev.isValid()) {
          if (isFirstEvInMsg)
            System.out.println("ArchiveInputReader.passSmToApp: message contains no valid events - may be okay if last message if in file - messageCnt=" + eventMsgCount);
          return;
        }
        eventTime = ev.getEventTimeMs();
        // The first event in a container sets its begin time.
        if (containerStartTime == 0) { // first event encountered
          containerStartTime = eventTime;
          container._beginTime = eventTime;
        }
        // Each row goes through the container's prepared statement, inside the insert batch opened
        // by beginInsert.
        ev.forEachRow(y -> y.insert(container._prepStatement));
        isFirstEvInMsg = false;
        evCount++;
      }
    case "equipEventsMarker":
      // A marker payload holds the marker type; a start marker then carries the file name and the
      // directory, in that order.
      final String markerType = sysMsg._payload.getString();
      if (markerType.equalsIgnoreCase("start")) {
        final String evFileName = sysMsg._payload.getString();
        final String evFileDir = sysMsg._payload.getString();
        if (dbIsOpen) { // no end marker came for the open file: keep its events
          container.endInsert();
          container.close();
          dbIsOpen = false;
        }
        try {
          // For example, directory "/data" and name "lot1" give "/data/lot1.ritdb" where the
          // separator is "/".
          evFilePath = evFileDir + File.separator + evFileName + ".ritdb";
          System.out.println("ArchiverMain.passSmToApp: equipEventsMarker arrived: eqEvFilePath=" + evFilePath);
          container = new RITdbContainer(this);
          container._clearOnOpen = true;
          container._srcFile = new File(evFilePath);
          container.openDb();
          container._beginTime = 0;
          // Both begin times are zeroed so that the next event sets them.
          containerStartTime = 0;
          container.beginInsert();
          dbIsOpen = true;
          if (verbose)
            System.out.println("ArchiverMain.passSmToApp: file opened ok: path=" + evFilePath);
        } catch (final RitdbException e) {
          System.err.println("ArchiverMain.passSmToApp: RitdbExcepton - creating equipChangeLogEvents database: ");
          e.printStackTrace();
          return;
        }
        if (verbose) {
          System.out.println("ArchiverMain.passSmToApp: equipLogEvents RIdb file opened: name = " + evFilePath);
        }
        return;
      } else if (markerType.equalsIgnoreCase("end")) {
        if (!dbIsOpen) {
          System.err.println("ArchiverMain.passSmToApp: tried to close a database when one isn't open");
          return;
        }
        container.endInsert();
        // endInsert runs first, then the end time is stamped, then the file is closed.
        container._endTime = eventTime;
        container.close();
        dbIsOpen = false;
        return;
      } else {
        System.err.println("ArchiverMain.passSmToApp: unknown markerType = " + markerType);
        return;
      }
    default:
      // Any other API, such as equipLogRule from the subscriptions, is logged and ignored.
      System.err.println("ArchiverMain:receiveMessageFromCell: " + nodeId + ": received message with unexpected channel = " + channel + " - Ignore it");
      return;
    }
  }

  /**
   * Splits each argument at its first '='. For example, "tz=UTC" gives tz→"UTC", "a=b=c" gives
   * a→"b=c", and a bare "verbose" gives verbose→"true". When a key repeats, the later value wins.
   */
  public static HashMap<String, String> parseArgs(final String[] args) {
    int pos;
    final HashMap<String, String> startupArgs = new HashMap<String, String>();
    final int len = args.length;

    for (int i = 0; i < len; i++) {
      pos = args[i].indexOf('=');
      if (pos < 0) {
        startupArgs.put(args[i], "true"); // flag present
      } else {
        startupArgs.put(args[i].substring(0, pos), args[i].substring(pos + 1));
      }
    }
    return startupArgs;
  }

  public static void main(final String[] args) {
    passedArgs = args;
    final HashMap<String, String> progArgs = parseArgs(args);
    try {
      new RITdbEventCollector(progArgs);
    } catch (final Exception e) {
      System.err.println("Exception returned from DataDistributor Init: " + e);
      e.printStackTrace();
    }
    try {
    // Blocks the main thread until a byte or end of input arrives on stdin; meanwhile the
    // connection threads keep archiving, and then the process exits.
    System.in.read();
  } catch (final IOException e) {
  }
    System.out.println("Event Collector exiting");
    System.exit(0);
  }
}
