package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;

public class PMPacketOpenFirework extends PMPacketTask
{
	public PMPacketOpenFirework()
	{
		// Id -1 fails the id > 0 test, so this sends only the footer.
		this(-1, false);
	}
	
	
	// parameterlist - id: fireworkkey, readonly: open firework in readonly mode if true
	public PMPacketOpenFirework(int id, boolean readonly)
	{
		// always call superclass
		super(ByteBuffer.allocateDirect(40), 0x00010020);
		
		// put on buffer
		ByteBuffer dest = this.getBuffer();
		
		int pos = dest.position();
		
		// set position past the required size of bytes till data area (NOT the footer)
		dest.position(20);
		
		// start placing data on buffer
		if(id > 0)
		{
			dest.putShort((short)0x7FFF);
			dest.putShort((short)4);
			dest.putInt(id);
				
			// The readonly record is written only with a valid id.
			if(readonly == true)
			{
				dest.putShort((short)0x7676);
				dest.putShort((short)2);
				dest.putShort( (short)((readonly == true)? 0x01 : 0x00) );
			}
		}

		// put footer with length zero
		dest.putInt(0x00000000);
		
		// update the packet length
		int length = dest.position()-20;
		// Counts bytes from offset 20 through the footer, e.g. 18 with both records, 4 with none.
		this.setLength(length);
		
		// set position back where it was to be sent off
		dest.position(pos);
	}
}
