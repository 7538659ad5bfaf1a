package com.lantatro.packet;

import com.lantatro.log.Config;
import com.lantatro.log.Logger;
import com.lantatro.log.Utils;
import com.lantatro.log.Version;

public class PacketHandler {

	private PacketHandler()	{	}

	private static class Holder {

		public static PacketHandler INSTANCE = new PacketHandler();
	}

	public static PacketHandler getInstance() {
		return Holder.INSTANCE;
	}

	public void checkError( Packet packet ) throws PacketException
	{
		// 701: error code field
		byte[] errCode = packet.getData( 701 );
		
		if( errCode == null )
		{
			throw new PacketException( -1, "DDT_ERRCODE is NULL" );
		}
		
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

			packet = new Packet(904);

			packet.add(new PacketData(3002, serviceID
							.getBytes("UTF-16LE")));
			packet.add(new PacketData(802, Utils.getInstance()
							.getHostAddress().getBytes("UTF-16LE")));
			packet.add(new PacketData(110, Version.getVersion().getBytes("UTF-16LE")));
			packet.add(new PacketData(3005, Utils.getInstance()
							.intToLittleEndianBytes( pManager.getIntProperty("StartTime", 0)) ));
			packet.add(new PacketData(1309, Utils.getInstance()
							.intToLittleEndianBytes( pManager.getIntProperty("RequestCycle", 0)) ));

			_byte = packet.toBytes();

		} catch (Exception e) {
			throw e;
		} finally {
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
			PacketDataList confirmInfo = packet.getList(1);
			log.debug("printConfirmInfo - confirmInfo.getCount() : " + confirmInfo.size());
			
			for( int i=0; i<confirmInfo.size(); i++)
			{
				log.debug("--------------------------------------------------");
				
				if((_tmp = confirmInfo.getDataAt(i, 3002)) != null )
				{
					log.debug("DDT_SERVICEID : " + new String(_tmp, "UTF-16LE"));
				}
				
				if((_tmp = confirmInfo.getDataAt(i, 3003)) != null )
				{
					log.debug("DDT_SERVICENAME : " + new String(_tmp, "UTF-16LE"));
				}
				
				if((_tmp = confirmInfo.getDataAt( i,  3005 )) != null )
				{
					log.debug("DDT_STANDARDTIME : " + util.bytesToInt(_tmp, 0));
				} 

				if((_tmp = confirmInfo.getDataAt( i,  1309 )) != null )
				{
					log.debug("DDT_PERIOD : " + util.bytesToInt(_tmp, 0));
				}

				if((_tmp = confirmInfo.getDataAt( i, 133)) != null )
				{
					log.debug("DDT_VALIDTIME : " + util.bytesToInt(_tmp, 0));
				}
				
				if((_tmp = confirmInfo.getDataAt( i, 3006)) != null )
				{
					log.debug("DDT_USE_SERVICELINKER : " + new String(_tmp, "UTF-16LE"));
				}
				
				if((_tmp = confirmInfo.getDataAt( i, 4127)) != null )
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
			PacketDataList serverInfo = packet.getList(1);
			
			if((_tmp = serverInfo.getData( 1526 )) != null )
			{
				log.debug("DDT_SERVERID : " + new String(_tmp, "UTF-16LE"));
			}
			
			if((_tmp = serverInfo.getData( 1527 )) != null )
			{
				log.debug("DDT_SERVERNAME : " + new String( _tmp, "UTF-16LE") );
			}			
			
			if((_tmp = serverInfo.getData( 3129 )) != null )
			{
				log.debug("DDT_COUNT_USERKEY : " + util.bytesToInt(_tmp, 0));
			}
			
			if((_tmp = serverInfo.getData( 3130 )) != null )
			{
				log.debug("DDT_COUNT_GROUPKEY : " + util.bytesToInt(_tmp, 0));
			}
			
			if((_tmp = serverInfo.getData( 3131 )) != null )
			{
				log.debug("DDT_COUNT_CATEGORYKEY : " + util.bytesToInt(_tmp, 0));
			}
			
			if((_tmp = serverInfo.getData( 3132 )) != null )
			{
				log.debug("DDT_COUNT_GRADEKEY : " + util.bytesToInt(_tmp, 0));
			}
			
			if((_tmp = serverInfo.getData( 4220 )) != null )
			{
				log.debug("DDT_COUNT_APPROACHGROUPKEY : " + util.bytesToInt(_tmp, 0));
			}
			
			if((_tmp = serverInfo.getData( 1311 )) != null )
			{
				log.debug("DDT_BACKUPTIME : " + new String(_tmp) );
			}

		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

}
