/*
 * Provides a lazily created singleton that builds the registration request and interprets replies.
 * getRegisterStream assembles a packet whose entries all land in one leaf, serializes it, and
 * releases it even when a step fails. checkError rejects a reply that lacks an error code or
 * carries a nonzero one. The two print methods log fields found under the root's second depth-1
 * list, decoding most text as UTF-16LE and integers through Utils.
 */
package com.lantatro.packet;

import com.lantatro.log.Config;
import com.lantatro.log.Logger;
import com.lantatro.log.Utils;
import com.lantatro.log.Version;

public class PacketHandler {

	private PacketHandler()	{	}

	/**
	 * The holder class is initialised only on the first getInstance call, and JVM class
	 * initialisation makes that creation happen once across threads.
	 */
	private static class Holder {

		public static PacketHandler INSTANCE = new PacketHandler();
	}

	public static PacketHandler getInstance() {
		return Holder.INSTANCE;
	}

	public void checkError( Packet packet ) throws PacketException
	{
		// getData searches depth-first, so the first leaf holding an error code decides the
		// outcome.
		byte[] errCode = packet.getData( DSDataType.DDT_ERRCODE );
		
		if( errCode == null )
		{
			// A reply without an error code is treated as a failure with code -1.
			throw new PacketException( -1, "DDT_ERRCODE is NULL" );
		}
		
		// Zero means success, and the value is read from offset 0 of the returned copy.
		int errNo = Utils.getInstance().bytesToInt(errCode, 0);
		
		if( errNo != 0)
		{
			throw new PacketException( errNo, "DDT_ERRCODE is " + Utils.getInstance().bytesToInt(errCode, 0) );
		}
	}
	
	public byte[] getRegisterStream(String serviceID) throws Exception {

		Packet packet = null;
		byte[] _byte = null;

		Config pManager = Config.getInstance();

		try {

			Logger.getInstance().log( "DEBUG", "getRegisterStream - getHostAddress() : " + Utils.getInstance().getHostAddress() );

			// Each add goes into the single leaf that the first add creates, so all five entries
			// form one record under root child 0.
			packet = new Packet(DSDataType.DMT_SERVICELINKER_UNI_REGISTER_35);

			packet.add(new PacketData(DSDataType.DDT_SERVICEID, serviceID
							.getBytes("UTF-16LE")));
			packet.add(new PacketData(DSDataType.DDT_PCIP, Utils.getInstance()
							.getHostAddress().getBytes("UTF-16LE")));
			packet.add(new PacketData(DSDataType.DDT_VERSION, Version.getVersion().getBytes("UTF-16LE")));
			// A missing StartTime or RequestCycle property sends 0.
			packet.add(new PacketData(DSDataType.DDT_STANDARDTIME, Utils.getInstance()
							.intToLittleEndianBytes( pManager.getIntProperty("StartTime", 0)) ));
			packet.add(new PacketData(DSDataType.DDT_PERIOD, Utils.getInstance()
							.intToLittleEndianBytes( pManager.getIntProperty("RequestCycle", 0)) ));

			_byte = packet.toBytes();

		} catch (Exception e) {
			throw e;
		} finally {
			// Release runs on both the success and failure paths. toBytes has already produced a
			// separate array, so clearing the tree leaves the returned bytes intact.
			if (packet != null) {
				packet.release();
				packet = null;
			}
		}
		return _byte;
	}
	
	public void printConfirmInfo( Packet packet )
	{
		Logger log = Logger.getInstance();
		Utils util = Utils.getInstance();

		byte[] _tmp= null;
		
		try
		{
			// Index 1 is the root's second depth-1 list, whose children are individual records. If
			// the root has fewer than two children, getList throws and the catch below ends the
			// method with nothing logged.
			PacketDataList confirmInfo = packet.getList(1);
			log.debug("printConfirmInfo - confirmInfo.getCount() : " + confirmInfo.size());
			
			for( int i=0; i<confirmInfo.size(); i++)
			{
				log.debug("--------------------------------------------------");
				
				// getDataAt limits each lookup to record i, so values from different records are
				// never mixed.
				if((_tmp = confirmInfo.getDataAt(i, DSDataType.DDT_SERVICEID)) != null )
				{
					log.debug("DDT_SERVICEID : " + new String(_tmp, "UTF-16LE"));
				}
				
				if((_tmp = confirmInfo.getDataAt(i, DSDataType.DDT_SERVICENAME)) != null )
				{
					log.debug("DDT_SERVICENAME : " + new String(_tmp, "UTF-16LE"));
				}
				
				if((_tmp = confirmInfo.getDataAt( i,  DSDataType.DDT_STANDARDTIME )) != null )
				{
					log.debug("DDT_STANDARDTIME : " + util.bytesToInt(_tmp, 0));
				} 

				if((_tmp = confirmInfo.getDataAt( i,  DSDataType.DDT_PERIOD )) != null )
				{
					log.debug("DDT_PERIOD : " + util.bytesToInt(_tmp, 0));
				}

				if((_tmp = confirmInfo.getDataAt( i, DSDataType.DDT_VALIDTIME)) != null )
				{
					log.debug("DDT_VALIDTIME : " + util.bytesToInt(_tmp, 0));
				}
				
				if((_tmp = confirmInfo.getDataAt( i, DSDataType.DDT_USE_SERVICELINKER)) != null )
				{
					log.debug("DDT_USE_SERVICELINKER : " + new String(_tmp, "UTF-16LE"));
				}
				
				if((_tmp = confirmInfo.getDataAt( i, DSDataType.DDT_USE_SECPROPERTY_FILE)) != null )
				{
					log.debug("DDT_USE_SECPROPERTY_FILE : " + new String(_tmp, "UTF-16LE"));
				}

			}
		}catch(Exception ex)
		{
			;
		}
	}
	public void printServerInfo( Packet packet )
	{
		Logger log = Logger.getInstance();
		Utils util = Utils.getInstance();

		byte[] _tmp= null;
		
		try
		{			
			// Unlike printConfirmInfo, this treats list 1 as a single record, and getData returns
			// the first leaf under it that holds each type.
			PacketDataList serverInfo = packet.getList(1);
			
			if((_tmp = serverInfo.getData( DSDataType.DDT_SERVERID )) != null )
			{
				log.debug("DDT_SERVERID : " + new String(_tmp, "UTF-16LE"));
			}
			
			if((_tmp = serverInfo.getData( DSDataType.DDT_SERVERNAME )) != null )
			{
				log.debug("DDT_SERVERNAME : " + new String( _tmp, "UTF-16LE") );
			}			
			
			if((_tmp = serverInfo.getData( DSDataType.DDT_COUNT_USERKEY )) != null )
			{
				log.debug("DDT_COUNT_USERKEY : " + util.bytesToInt(_tmp, 0));
			}
			
			if((_tmp = serverInfo.getData( DSDataType.DDT_COUNT_GROUPKEY )) != null )
			{
				log.debug("DDT_COUNT_GROUPKEY : " + util.bytesToInt(_tmp, 0));
			}
			
			if((_tmp = serverInfo.getData( DSDataType.DDT_COUNT_CATEGORYKEY )) != null )
			{
				log.debug("DDT_COUNT_CATEGORYKEY : " + util.bytesToInt(_tmp, 0));
			}
			
			if((_tmp = serverInfo.getData( DSDataType.DDT_COUNT_GRADEKEY )) != null )
			{
				log.debug("DDT_COUNT_GRADEKEY : " + util.bytesToInt(_tmp, 0));
			}
			
			if((_tmp = serverInfo.getData( DSDataType.DDT_COUNT_APPROACHGROUPKEY )) != null )
			{
				log.debug("DDT_COUNT_APPROACHGROUPKEY : " + util.bytesToInt(_tmp, 0));
			}
			
			if((_tmp = serverInfo.getData( DSDataType.DDT_BACKUPTIME )) != null )
			{
				// This value is decoded with the platform default charset rather than UTF-16LE.
				log.debug("DDT_BACKUPTIME : " + new String(_tmp) );
			}

		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

}
