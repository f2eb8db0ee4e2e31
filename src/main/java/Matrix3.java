// - Good (though horidbly ugly) Matrix 3x3 Trig Lut
class Matrix3 
{
   // |m00 m01 m02|
   // |m10 m11 m12|
   // |m20 m21 m22|
    float m00, m01, m02, m10, m11, m12, m20, m21, m22;
    
    static final double PI = 3.14159265;
    /**
     * 3600 steps per full turn means one index is a tenth of a degree, e.g. index 900 is 90
     * degrees.
     */
    static int     tableSize = 3600, halfTableSize = 1800;// tableSize steps per full turn, halfTableSize steps = PI
    static float[] sinTable, cosTable;
    /**
     * Must be called before rot, which reads these tables; entry i holds sin and cos of i*PI/1800,
     * so index 900 gives sin 1 and cos 0.
     */
    public static void initTrigTables ()
    {
        sinTable = new float[tableSize];
        cosTable = new float[tableSize];
        for (int i = 0; i < tableSize; i++)       
        {
            sinTable[i] = (float)Math.sin ( (i*PI)/halfTableSize); 
            cosTable[i] = (float)Math.cos ( (i*PI)/halfTableSize); 
        }    
    }

    // - Multiply: this = this * m
    void multiply (Matrix3 m)
    {    
        // All nine products go into temporaries first, so every term reads the original fields of
        // this; assigning as it went would mix old and new values.
        float 
        x = m.m00*m00 + m.m10*m01 + m.m20*m02,
        y = m.m01*m00 + m.m11*m01 + m.m21*m02,
        z = m.m02*m00 + m.m12*m01 + m.m22*m02, 

        u = m.m00*m10 + m.m10*m11 + m.m20*m12,
        v = m.m01*m10 + m.m11*m11 + m.m21*m12,
        w = m.m02*m10 + m.m12*m11 + m.m22*m12, 

        X = m.m00*m20 + m.m10*m21 + m.m20*m22,
        Y = m.m01*m20 + m.m11*m21 + m.m21*m22,
        Z = m.m02*m20 + m.m12*m21 + m.m22*m22;

        m00 = x; m01 = y; m02 = z;
        m10 = u; m11 = v; m12 = w;
        m20 = X; m21 = Y; m22 = Z;
    }

    /**
     * Angles are table indices from 0 to 3599, and any other index throws
     * ArrayIndexOutOfBoundsException. It overwrites all nine fields with the product of rotations
     * about Z, Y and X, and returns this so calls can be chained.
     */
    public Matrix3 rot (int angleX, int angleY, int angleZ)
    {
        // Rotation
        this.m00 = cosTable[angleZ] * cosTable[angleY];
        this.m10 = sinTable[angleZ] * cosTable[angleY];
        this.m20 = -sinTable[angleY];
        this.m01 = cosTable[angleZ] * sinTable[angleY] * sinTable[angleX] - sinTable[angleZ] * cosTable[angleX];
        this.m11 = sinTable[angleZ] * sinTable[angleY] * sinTable[angleX] + cosTable[angleX] * cosTable[angleZ];
        this.m21 = sinTable[angleX] * cosTable[angleY];
        this.m02 = cosTable[angleZ] * sinTable[angleY] * cosTable[angleX] + sinTable[angleZ] * sinTable[angleX];
        this.m12 = sinTable[angleZ] * sinTable[angleY] * cosTable[angleX] - cosTable[angleZ] * sinTable[angleX];
        this.m22 = cosTable[angleX] * cosTable[angleY];
        return this;
    }
}
