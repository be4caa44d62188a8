/*
 * Takes sqlite/ritdb files that arrive as message payloads on a monitored API and runs each
 * through plugins loaded by class name from the startup arguments. modelReceiveSmFromCell builds a
 * per-message key map and calls updateAndArchive. That method writes the payload to a file, opens
 * it, checks the translator's UUID against the archive, then translates, validates, compares
 * against an archived reference and saves. _dbFile and _sqlConnection are shared fields replaced
 * on every call, so two files must not be processed at the same time. When "test" is "true", the
 * file goes into the src directory, and the duplicate check, comparison and save are skipped.
 */
package obviTor;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import rtalk.models.BaseModel;
import rtalk.models.ModelInterface;
import rtalk.models.RtalkModelPortal;
import rtalk.portal.RtalkAppPortal;
import rtalk.portal.RtalkAppPortalInterface;
import rtalk.ritdb.RITdbUtilities;
import rtalk.sm.SmCborBuffer;
import rtalk.sm.SystemMessage;
import rtalk.util.GuruObject;

/**
 * ReflectorModel will read a file found and import all the data and archive it.
 */
public class ReflectorModel extends BaseModel
{
	// startup arguments
	HashMap<String, String> _genPara=new HashMap<String, String>();
	
	/**
	 * Holds the file and connection of the message being processed; updateAndArchive and
	 * updateAndArchiveTest overwrite both, and cleanup acts on whatever they hold at that moment.
	 */
	File  _dbFile; //tmp file 
	private Connection _sqlConnection;
	
	long _fileEID=0;
	

    /**
     * Each plugin stays null when its startup key is absent; updateAndArchive checks only
     * _validate and _compare for null.
     */
    private TranslatorInterface _trans; //version specific translation
	private ArchiverInterface _archive;
	private ValidatorInterface _validate;
	private CompareInterface  _compare;
	/**
	 * API name that incoming messages must match, also used as a segment of the subscription topic
	 * in modelInit.
	 */
	private String _monitorApi;
	

	/**
	 * Base keys; modelReceiveSmFromCell copies them into a fresh map per message, so keys added
	 * during processing never reach this map.
	 */
	public HashMap<String, String> _guruKeys = new HashMap<String, String>();
	
	/**
	 * When null, differences found by the comparer are not sent anywhere.
	 */
	private String _moveTopic=null;

	/**
	 * Each timing print resets _startTime, so each figure is the time since the previous print;
	 * for example 2,500,000 ns times 1e-6 prints 2.5 mS.
	 */
	public boolean _logTimes=false;
	private long _startTime=0;


	
    public ReflectorModel(RtalkAppPortal portal,SystemMessage sm,HashMap<String, String> initialArgs) 
    { 
        super();
        _portal = portal;
        _genPara=initialArgs;
        // Only the presence of the key matters; any value, even "false", turns timing output on.
        if (_genPara.containsKey("logTimes")) {
        	_logTimes=true;
        }
        if (_genPara.containsKey("monitor")) {
        	_monitorApi=_genPara.get("monitor");
        }

        if (_genPara.containsKey("eventTopic")) {
            _moveTopic=_genPara.get("eventTopic");
        }
        
        
        // newInstance needs a public no-argument constructor. A missing class, a failed
        // construction or a failed cast is wrapped in IllegalArgumentException, so a bad plugin
        // name stops construction of the model.
        if (_genPara.containsKey("translate")) {
            try {
            Class pluginClass = Class.forName(_genPara.get("translate"));
            _trans=(TranslatorInterface) pluginClass.newInstance();
            } catch (Exception e) {throw new IllegalArgumentException(e); }

        }
        
        if (_genPara.containsKey("archive")) {
            try {
            Class pluginClass = Class.forName(_genPara.get("archive"));
            _archive =(ArchiverInterface) pluginClass.newInstance();
            } catch (Exception e) {throw new IllegalArgumentException(e); }

        }
        
        if (_genPara.containsKey("compare")) {
            try {
            Class pluginClass = Class.forName(_genPara.get("compare"));
            _compare =(CompareInterface) pluginClass.newInstance();
            } catch (Exception e) {throw new IllegalArgumentException(e); }

        }
        
        if (_genPara.containsKey("validate")) {
            try {
            Class pluginClass = Class.forName(_genPara.get("validate"));
            _validate =(ValidatorInterface) pluginClass.newInstance();
            } catch (Exception e) {throw new IllegalArgumentException(e); }

        }

    }


    /**
     * replaces the base guru keys; null keeps the current ones
     * @param keys
     * @return the previous keys
     */
    public HashMap<String, String> setGuruKeys(HashMap<String, String> keys) {
    	
    	// The caller receives the replaced map itself, not a copy.
    	HashMap<String, String> rtn=_guruKeys;
    	
    	if (keys!=null) {	
    	_guruKeys=keys;
    	}
    	
    	return rtn;
    }

    /**
     * update data and archive latest for future comparison
     * @param input raw sqlite file as payload
     * @param guruKeys keys to be stored with the archived object
     * @return
     */
	 public boolean updateAndArchive(SystemMessage input,HashMap<String, String> guruKeys) {
		 _startTime=System.nanoTime();
		 FileOutputStream dout = null;
		 long transStart;
		 
		 input.getPayload().rewind();
	        try
	        {
	        	// Test mode needs the exact value "true". It uses a fixed file name in the src
	        	// directory and deletes any earlier copy first, so repeated tests overwrite it;
	        	// otherwise a temporary file with a .ritdb suffix is generated.
	        	if ((_genPara.containsKey("test"))&&(_genPara.get("test").equals("true"))) {
	    	        _dbFile=new File(_genPara.get("src")+File.separator+"equipLogTmp.sqlite");
	    	        if (_dbFile.exists()) {
	    	        	_dbFile.delete();
	    	        }
	    	        _dbFile.createNewFile();
	    	        System.out.println("test destination "+_dbFile);
	        	}else {
	        		_dbFile=GuruObject.generateTmpFile("equipLogTmp", ".ritdb");
	        	}
  	            dout = new FileOutputStream(_dbFile);
	            dout.write(input.getPayload().getByteArray());
	            
	        } catch (Exception e) {
	            e.printStackTrace();
	            _portal.logError(e);
	            return false;
	        } finally {
	            // dout is still null if creating the file failed; the empty catch absorbs the
	            // resulting exception.
	            try { dout.close(); } catch (Exception e) {}
	        }
 
	        if (_dbFile==null) {
	        	return false;
	        }
	        
	        if(_logTimes) {
		        System.out.println("file copied to tmp = " + (System.nanoTime() - _startTime)*1e-6 +" mS");
		        _startTime=System.nanoTime();
	        }
	        
	
	        // If the database cannot be opened, the file written above is deleted before returning
	        // false.
	        _sqlConnection=RITdbUtilities.openDb(_dbFile, _portal);
	        
	        if (_sqlConnection==null) {
	        	_portal.logError("db connection failure");
	        	_dbFile.delete();
	        	return false;
	        }
	        
	        // When the translator returns a null UUID, the duplicate check is skipped and
	        // processing continues.
	        if ((!_genPara.containsKey("test"))||(!_genPara.get("test").equals("true"))) {
	        	String pguid=_trans.getUUID(_sqlConnection, this);
	        	
		        if (pguid!=null) {
		     	     if(_logTimes) {
		     	            System.out.println("get UUID = " + (System.nanoTime() - _startTime)*1e-6 +" mS");
		     	            _startTime=System.nanoTime();
		     	     	    }
		     	     
	        // confirm not reflecting same program multiple times into this archive 
	        	    if (_archive.ifPresent(pguid,this)) {
	        	    	// A duplicate stops processing; cleanup closes the connection and deletes
	        	    	// the file, and nothing is saved.
	        	    	_portal.logError("Reflecting duplicate PGM_GUID " + pguid);
	        	        cleanup();
	        	    	return false;
	        	    }
	        	    
	        	    if(_logTimes) {
	        	            System.out.println("check present = " + (System.nanoTime() - _startTime)*1e-6 +" mS");
	        	            _startTime=System.nanoTime();
	        	    	}
	        	    
	        	    
	                _portal.logVerbose("updating equipmentLog" + pguid);


		        }

	        }
	        

           transStart=System.nanoTime();
           try {
        	   _trans.translate(_sqlConnection,this);
			   _portal.logVerbose("translation time (ms) = "+ (System.nanoTime() - transStart)/1e6);
           }catch (Exception e) {
        	   // The message uses the base _guruKeys, not the per-message map passed in.
        	   _portal.logError("Translation error for " + _guruKeys.get("ri.sys.ImportFile"));
        	   _portal.logError(e);
        	   System.out.println("Translation error for " + _guruKeys.get("ri.sys.ImportFile"));
        	   cleanup();
        	   return false;
           }
	   
	       if(_logTimes) {
	               System.out.println("translated = " + (System.nanoTime() - _startTime)*1e-6 +" mS");
	               _startTime=System.nanoTime();
	               }
	   

	        // The translator may add to the per-message keys here, before they are used by
	        // validation, the reference query and the save.
	        _trans.updateGuruKeys(guruKeys);
	        
	        // A failed validation ends processing without archiving; with no validator configured,
	        // every file passes.
	        if ((_validate!=null)&&(!_validate.validate(_sqlConnection, guruKeys,this))) {
	        	cleanup();
	        	return false;
	        	}
	        
		    if(_logTimes) {
	               System.out.println("validated = " + (System.nanoTime() - _startTime)*1e-6 +" mS");
	               _startTime=System.nanoTime();
	               }

	        // Stays true, meaning no differences, when no comparer is set, when in test mode or
	        // when no reference is found.
	        boolean compareFlag=true;
	        
	        if ((_compare!=null)&&(!((_genPara.containsKey("test"))&&(_genPara.get("test").equals("true"))))) {
	             
	        	// ArchiverDefault returns the matching object with the latest start time, or an
	        	// empty GuruObject when none matches, which the isNull check below catches.
	        	GuruObject hist =_archive.getReference(_compare.getReferenceQuery(guruKeys),this);
	        	
	        	FileOutputStream  fOut = null;
	        	File historyFile=null;

	        	if (!hist.isNull()) {
	        		
		        	 if(_logTimes) {
		 	               System.out.println("got file to compare = " + (System.nanoTime() - _startTime)*1e-6 +" mS");
		 	               _startTime=System.nanoTime();
		 	               }
	        		
	        		try {			
	                    // The reference is written to its own temporary file and passed to compare
	                    // as a File, while the new database stays open on _sqlConnection.
	                    historyFile=GuruObject.generateTmpFile("equipLogTmp", ".ritdb");
	                    fOut = new FileOutputStream(historyFile);
	                    fOut.write(hist.toBytes());
	                    
	                    fOut.close();
		        	    if(_logTimes) {
			                   System.out.println("compare file copied to tmp = " +  (System.nanoTime() - _startTime)*1e-6 +" mS");
			                   _startTime=System.nanoTime();
			          		}
	                    
	                    SmCborBuffer buffer=new SmCborBuffer();
	                    
	                    // compare returns false when it finds differences; only then, and only
	                    // with an event topic set, is the buffer sent.
	                    compareFlag=_compare.compare(_sqlConnection,historyFile,guruKeys,buffer,this);
	                    if ((!compareFlag)&&(_moveTopic!=null)) { 
	                    	// differences found: send the compare result as a move event
	                    	String cellChannel=guruKeys.get("ri.sys.SystemID");
	                    	// Addressed to the channel in the ri.sys.SystemID key, with the
	                    	// input's message id and source. For example, SystemID "X" gives the
	                    	// extension detail/X/TesterStatus/TesterBoard/move.
	                    	SystemMessage sm = new SystemMessage(cellChannel, _moveTopic, input.getMessageId(), input.getSource());
	                    	sm.setTopicExtension("detail/"+cellChannel+"/TesterStatus/TesterBoard/move");
	                        sm._payload=buffer;
	                        // The comparer filled the buffer, so it is rewound so that the message
	                        // is read from its start.
	                        buffer.rewind();
	                        _portal.sendSmToCell(sm);
	                    }

	        		}catch (Exception e) {
	     	        	   // Compare failures are only logged; the save still goes ahead.
	     	        	   _portal.logError("Compare error for " + _guruKeys.get("ri.sys.ImportFile"));
	     	        	   _portal.logError(e);
	     	        	  System.out.println("Compare error for " + _guruKeys.get("ri.sys.ImportFile"));
	     	           } finally {
	                    	try{fOut.close();}catch (Exception e1) {}
	                    	// The temporary reference file is deleted whether the comparison
	                    	// succeeded or not.
	                    	try{historyFile.delete();}catch (Exception e1) {e1.printStackTrace();}
	     	           }
	        		}
	        	}
	        
		    if(_logTimes) {
	               System.out.println("compare to past = " + (System.nanoTime() - _startTime)*1e-6 +" mS");
	               _startTime=System.nanoTime();
	               }
	
		   // In test mode the method returns false even when every step succeeded.
		   boolean saveFlag=false;
	       if ((!_genPara.containsKey("test"))||(!_genPara.get("test").equals("true"))) {		  
	    	
	           // ArchiverDefault.save closes the connection and deletes _dbFile itself, so cleanup
	           // is not needed on this path.
	           saveFlag=_archive.save(input, _sqlConnection,_dbFile,guruKeys,this);
	        } else {
	        	cleanup(); // test: the translated file stays in src, its connection is closed
	        }
	        if(_logTimes) {
	            System.out.println("save to guru = " + (System.nanoTime() - _startTime)*1e-6 +" mS");
	            _startTime=System.nanoTime();
	        }
	    return saveFlag;
	}
	    
     /**
      * The file is deleted only after the connection closes without error; if close throws
      * SQLException, the file is kept.
      */
     private void cleanup() {
	    try {
			_sqlConnection.close(); 
			if ((!_genPara.containsKey("test"))||(!_genPara.get("test").equals("true"))) {
				_dbFile.delete();
			}
		} catch (SQLException e) {
		}
    	
    	
    }

	   
	public void modelReceiveSmFromCell(SystemMessage sm) {
			
		              // Messages on any other API are ignored, and the result of updateAndArchive
		              // is discarded.
		              if (sm.getApi().equals(_monitorApi)) {
		            	  HashMap<String,String> guruKeys=new HashMap<String,String>();
		            	  _guruKeys.forEach((k,v)->guruKeys.put(k, v));
		            	  
		            	  // Domain and channel of the incoming message are added to the copy, so
		            	  // each archived object records where it came from.
		            	  guruKeys.put("ri.sm.Domain", sm.getDomain());
		            	  guruKeys.put("ri.sm.Channel", sm.getChannel());

		                  updateAndArchive(sm,guruKeys);
		              }

			
	        }
	    

	    public void modelSendSmToCell(SystemMessage sm) {

	    	_portal.sendSmToCell(sm);

	    	
	    }

	    @Override
	    public void modelSendSmToCellSync(SystemMessage sm) {
	    	
	    	// ArchiverDefault.save sends its archive message through this synchronous path.
	    	_portal.sendSyncSmToCell(sm,null);
	    	
	    }

	    public void modelInit() {
	   
	    	// The three single-level wildcards let any three leading topic levels match, and the
	    	// trailing wildcard matches anything after the API segment.
	    	_portal.getConnection().subscribeBasic("+/+/+/"+_monitorApi+"/#",2); // support multiuser and multi-tenant 

	    }

	    public void modelUpdate(ModelInterface oldModel) {
	    }

	    public void modelClose() {
	    }

	    /**
	     * Ping replies report the class of each configured plugin; only the translator also
	     * reports its version.
	     */
	    public void modelExtendPing(SmCborBuffer reply) {
	    	
	    	   if (_trans!=null) {
	    		   reply.put("transClass",_trans.getClass().getName());
	    		   reply.put("transVer",_trans.getVersion());
	    	   }

	    	   if (_compare!=null) {
	    		   reply.put("compareClass",_compare.getClass().getName());
	    	   }
	    	   
	    	   if (_validate!=null) {
	    		   reply.put("validateClass",_validate.getClass().getName());
	    	   }
	    	
	    	
	    }

	    public void modelHandleAdminSet(SystemMessage sm, HashMap<String, String> setCmds) {
	    }

		@Override
		public RtalkAppPortalInterface getPortal() {
			return _portal;
		}
	   
		  public static void main(String[] args) {

		        // The defaults are put after parsing, so they replace any command-line values with
		        // the same keys.
		        HashMap<String, String> startupArgs = RtalkAppPortal.parseArgs(args);
		        startupArgs.put("standalone", "true");
		        startupArgs.put("model", "obviTor.ReflectorModel");
		        startupArgs.put("archive", "obviTor.ArchiverDefault");
		        startupArgs.put("translate", "ti.ritdbAnalysis.equipmentLogs.TranslateIntegraFlex");
		        startupArgs.put("compare", "ti.ritdbAnalysis.equipmentLogs.CompareLogs");
		        startupArgs.put("eventTopic", "events");  // topic used for move events

		        RtalkModelPortal client = new RtalkModelPortal(null, startupArgs);

		        client.monitorInput();
		    }
		  
		  public String getVersion() {

			 return "200523"; 

		  }
   

	  /**
	   * Always takes the test-mode path, whatever the "test" key says. It only writes, opens and
	   * translates the file, so it always returns false. cleanup deletes the file only when "test"
	   * is not "true".
	   */
	  public boolean updateAndArchiveTest(SystemMessage input,HashMap<String, String> guruKeys) {
		 _startTime=System.nanoTime();
		 FileOutputStream dout = null;
		 input.getPayload().rewind();

		 try
	        {

		        // Needs the "src" key; the file name is fixed, so each run replaces the previous
		        // file.
		        _dbFile=new File(_genPara.get("src")+File.separator+"equipLogTmp.sqlite");
		        if (_dbFile.exists()) {
		        	_dbFile.delete();
		        }
		        _dbFile.createNewFile();
			    System.out.println("test destination "+_dbFile);

  	            dout = new FileOutputStream(_dbFile);
	            dout.write(input.getPayload().getByteArray());
	            
	        } catch (Exception e) {
	            e.printStackTrace();
	            _portal.logError(e);
	            return false;
	        } finally {
	            try { dout.close(); } catch (Exception e) {}
	        }
		 
	        if (_dbFile==null) {
	        	return false;
	        }

		    if(_logTimes) {
			        System.out.println("file copied to tmp = " + (System.nanoTime() - _startTime)*1e-6 +" mS");
			        _startTime=System.nanoTime();
			      	}
	         
	 
		    _sqlConnection=RITdbUtilities.openDb(_dbFile, _portal);
		        
		    if (_sqlConnection==null) {
		    	_portal.logError("database connect failed to " + _dbFile);
		        _dbFile.delete();
		        return false;
		    }
		        
		    try {
		        _trans.translate(_sqlConnection,this);
		        // Unlike updateAndArchive, a failure while updating the keys is handled by the
		        // same catch as a translation failure.
		        _trans.updateGuruKeys(guruKeys);
		    }catch (Exception e) {
		       _portal.logError("Translation error for " + _guruKeys.get("ri.sys.ImportFile"));
		       _portal.logError(e);
		       System.out.println("Translation error for " + _guruKeys.get("ri.sys.ImportFile"));
		       cleanup();
		       return false;
		    }
		    
		    if(_logTimes) {
		        System.out.println("translated = " + (System.nanoTime() - _startTime)*1e-6 +" mS");
		        _startTime=System.nanoTime();
		    }
		    
		    cleanup();
		    return false;
		 
	 }
}
