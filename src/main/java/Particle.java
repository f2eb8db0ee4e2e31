/**
 * A point with a fixed origin and a moving position linked to a parent particle. setParent records
 * the offset between the two origins and its length, and constrainToParent and relax then pull the
 * position back toward that rest offset. setParent must come first, since both read parent;
 * resetToOrigin restores the start position.
 */
class Particle
{
	float   originX,  originY, originZ;
	float   posX, posY, posZ;
	float   deltaX,  deltaY, deltaZ;
	
	Particle parent;  // parent particle
	float   restLength;
	int     screenX, screenY, flags; // screenX, screenY: 16.16 fixed-point place in the pixel buffer

	private Particle () {}
	public Particle (float x, float y, float z)
	{
		originX = x;
		originY = y;
		originZ = z;
		resetToOrigin ();
	}

	void resetToOrigin ()
	{
		posX = originX;
		posY = originY;
		posZ = originZ;	
	}

	void constrainToParent ()
	{
        // The new offset is 2/3 of the way from the rest offset to the current one, e.g. rest 0
        // and current 3 give 2, then it is scaled to restLength.
        float factor = 0.6666667f;
        float x = deltaX +  factor*(posX-parent.posX - deltaX);
        float y = deltaY +  factor*(posY-parent.posY - deltaY);
        float z = deltaZ +  factor*(posZ-parent.posZ - deltaZ);
        float len = (float)Math.sqrt (x*x + y*y + z*z);
        float dif = restLength/len;
        x *= dif;
        y *= dif;
        z *= dif;
        posX = parent.posX + x;
        posY = parent.posY + y;
        posZ = parent.posZ + z;
    }

    void relax ()  
	{
        // Closes one third of the gap to the rest position per call, e.g. a gap of 9 becomes 6.
        posX += (parent.posX +deltaX - posX)/3f;
        posY += (parent.posY +deltaY - posY)/3f;
        posZ += (parent.posZ +deltaZ - posZ)/3f;
    }


	void setParent (Particle p)
	{
		parent = p;
		updateOffset ();	
	}

	void updateOffset ()
	{
		deltaX = -parent.originX + originX;
        deltaY = -parent.originY + originY;
        deltaZ = -parent.originZ + originZ;

		restLength = (float)Math.sqrt (
			deltaX*deltaX +
        	deltaY*deltaY +
			deltaZ*deltaZ);
	}

}
