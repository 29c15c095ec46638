package com.quavilor.util;

/**--------------------------------------------------------------------------------
 * Name: JVariant
 * 
 * Description:
 * The JVariant class is used to store variable type information.
 *--------------------------------------------------------------------------------
 */
public class JVariant
{
	/*------------------------------------------------------------------------
	 * Public Constants
	 * - types
	 *------------------------------------------------------------------------
	 */
	public final static int NullType = 0;       // 0000
	public final static int IntType = 1;        // 0001
	public final static int LongType = 2;       // 0002
	public final static int FloatType = 3;      // 0003
	public final static int StrType = 101;      // 0065
	public final static int ObjType = 102;      // 0066
	public final static int ByteRgType = 103;   // 0067
	public final static int BoolType = 104;     // 0068
	
	/*------------------------------------------------------------------------
	 * Instance variables
	 *------------------------------------------------------------------------
	 */
	private Object m_object;
	private int m_type;
	
	/*------------------------------------------------------------------------
	 * Public Methods
	 *------------------------------------------------------------------------
	 */

	/*--------------------------------------------------------------------------------
	 * Method: boolean getBoolValue
	 * Desc  : Returns the contained value as a boolean
	 *         value.
	 *--------------------------------------------------------------------------------
	 */
	public boolean getBoolValue()
		throws NumberFormatException
	{
		boolean retVal = false;
		switch (m_type)
		{
			case JVariant.BoolType:
				// we are fine...
				retVal = ((Boolean)this.m_object).booleanValue();
				break;
			default:
				throw new NumberFormatException();
		}
		return retVal;
	}

	/*--------------------------------------------------------------------------------
	 * Method: byte[] getByteRgValue
	 * Desc  : Returns the contained value as a byte[]
	 *         value.
	 *--------------------------------------------------------------------------------
	 */
	public byte[] getByteRgValue()
		throws NumberFormatException
	{
		byte[] retVal = null;
		switch (m_type)
		{
			case JVariant.ByteRgType:
				// we are fine...
				retVal = (byte[])this.m_object;
				break;
			default:
				throw new NumberFormatException();
		}
		return retVal;
	}

	/*--------------------------------------------------------------------------------
	 * Method: float getFloatValue
	 * Desc  : Returns the contained value as a float
	 *         value.
	 *--------------------------------------------------------------------------------
	 */
	public float getFloatValue()
		throws NumberFormatException
	{
		float RetVal = (float)0.0;

		switch (m_type)
		{
			case JVariant.IntType:
				RetVal = ((Integer)m_object).floatValue();
				break;
			case JVariant.LongType:
				RetVal = ((Long)m_object).floatValue();
				break;
			case JVariant.FloatType:
				RetVal = ((Float)m_object).floatValue();
				break;
			case JVariant.StrType:
				RetVal = Float.parseFloat((String)m_object);
				break;
			case JVariant.ObjType:
				RetVal = Float.parseFloat(m_object.toString());
				break;
			default:
				throw new NumberFormatException();
		}
		return RetVal;
	}
	
	/*--------------------------------------------------------------------------------
	 * Method: int getIntValue
	 * Desc  : Returns the contained value as an int
	 *         value.
	 *--------------------------------------------------------------------------------
	 */
	public int getIntValue()
		throws NumberFormatException
	{
		int RetVal = 0;

		switch (m_type)
		{
			case JVariant.IntType:
				RetVal = ((Integer)m_object).intValue();
				break;
			case JVariant.LongType:
				RetVal = ((Long)m_object).intValue();
				break;
			case JVariant.FloatType:
				RetVal = ((Float)m_object).intValue();
				break;
			case JVariant.StrType:
				RetVal = Integer.parseInt((String)m_object);
				break;
			case JVariant.ObjType:
				RetVal = Integer.parseInt(m_object.toString());
				break;
			default:
				throw new NumberFormatException();
		}
		return RetVal;
	}

	/*--------------------------------------------------------------------------------
	 * Method: long getLongValue
	 * Desc  : Returns the contained value as an long
	 *         value.
	 *--------------------------------------------------------------------------------
	 */
	public long getLongValue()
		throws NumberFormatException
	{
		long RetVal = (long)0;

		switch (m_type)
		{
			case IntType:
				RetVal = ((Integer)m_object).longValue();
				break;
			case LongType:
				RetVal = ((Long)m_object).longValue();
				break;
			case FloatType:
				RetVal = ((Float)m_object).longValue();
				break;
			case StrType:
				RetVal = Long.parseLong((String)m_object);
				break;
			case ObjType:
				RetVal = Long.parseLong(m_object.toString());
				break;
			default:
				throw new NumberFormatException();
		}
		return RetVal;
	}

	/*--------------------------------------------------------------------------------
	 * Method: Object getObjectValue
	 * Desc  : Returns the contained value as an Object
	 *         value.
	 *--------------------------------------------------------------------------------
	 */
	public Object getObjectValue()
	{
		Object retVal = null;
		
		retVal = this.m_object;
		
		return retVal;
	}
	
	/*--------------------------------------------------------------------------------
	 * Method: java.lang.String getStringValue
	 * Desc  : Returns the contained value as a java.lang.String
	 *         value.
	 *--------------------------------------------------------------------------------
	 */
	public String getStringValue()
		throws NumberFormatException
	{
		String retVal = null;
		
		switch (m_type)
		{
			case IntType:
				retVal = ((Integer)m_object).toString(); 
				break;
			case LongType:
				retVal = ((Long)m_object).toString(); 
				break;
			case FloatType:
				retVal = ((Float)m_object).toString(); 
				break;
			case StrType:
				retVal = ((String)m_object).toString(); 
				break;
			case ObjType:
				retVal = m_object.toString();
				break;
			case ByteRgType:
				retVal = new String((byte[])m_object);
				break;
			default:
				throw new NumberFormatException();
		}
		return retVal;
	}

	/*--------------------------------------------------------------------------------
	 * Method: int getType
	 * Desc  : Returns the type of the contained object.
	 *--------------------------------------------------------------------------------
	 */
	public int getType()
	{
		return m_type;
	}
	
	/*--------------------------------------------------------------------------------
	 * Method: void setValue
	 * Desc  : Sets the type and value of the JVariant object.
	 *--------------------------------------------------------------------------------
	 */
	public void setValue(int value)
	{
		this.clear();
		this.m_object = new Integer(value);
		this.m_type = IntType;
	}

	/*--------------------------------------------------------------------------------
	 * Method: void setValue
	 * Desc  : Sets the type and value of the JVariant object.
	 *--------------------------------------------------------------------------------
	 */
	public void setValue(long value)
	{
		this.clear();
		this.m_object = new Long(value);
		this.m_type = LongType;
	}

	/*--------------------------------------------------------------------------------
	 * Method: void setValue
	 * Desc  : Sets the type and value of the JVariant object.
	 *--------------------------------------------------------------------------------
	 */
	public void setValue(float value)
	{
		this.clear();
		this.m_object = new Float(value);
		this.m_type = FloatType;
	}

	/*--------------------------------------------------------------------------------
	 * Method: void setValue
	 * Desc  : Sets the type and value of the JVariant object.
	 *--------------------------------------------------------------------------------
	 */
	public void setValue(String value)
	{
		this.clear();
		this.m_object = value;
		this.m_type = StrType;
	}
	
	/*--------------------------------------------------------------------------------
	 * Method: void setValue
	 * Desc  : We allow the JVariant type to take another
	 *         JVariant type as an argument.
	 *--------------------------------------------------------------------------------
	 */
	public void setValue(JVariant value)
	{
		switch (value.m_type)
		{
			case JVariant.IntType:
				this.setValue(value.getIntValue());
				break;
			case JVariant.LongType:
				this.setValue(value.getLongValue());
				break;
			case JVariant.FloatType:
				this.setValue(value.getFloatValue());
				break;
			case JVariant.StrType:
				this.setValue(value.getStringValue());
				break;
			case JVariant.ObjType:
				this.setValue(value.getObjectValue());
				break;
			case JVariant.ByteRgType:
				this.setValue(value.getByteRgValue());
				break;
			case JVariant.BoolType:
				this.setValue(value.getBoolValue());
				break;
			case JVariant.NullType:
				this.clear();
				break;
		}
	}
	
	/*--------------------------------------------------------------------------------
	 * Method: void setValue
	 * Desc  : We allow the JVariant type to set any Java object type.
	 *--------------------------------------------------------------------------------
	 */
	public void setValue(Object value)
	{
		this.clear();
		this.m_object = value;
		this.m_type = ObjType;
	}

	/*--------------------------------------------------------------------------------
	 * Method: void setValue
	 * Desc  : We allow the JVariant type to take a byte[] as an argument.
	 *--------------------------------------------------------------------------------
	 */
	public void setValue(byte[] value)
	{
		this.clear();
		this.m_object = value;
		this.m_type = ByteRgType;
	}

	/*--------------------------------------------------------------------------------
	 * Method: void setValue
	 * Desc  : We allow the JVariant type to take a boolean as an argument.
	 *--------------------------------------------------------------------------------
	 */
	public void setValue(boolean value)
	{
		this.clear();
		this.m_object = new Boolean(value);
		this.m_type = JVariant.BoolType;
	}
	
	/*--------------------------------------------------------------------------------
	 * Method: void clear()
	 * Desc  : Clears the existing content and sets the type to JVariant.NullType.
	 *--------------------------------------------------------------------------------
	 */
	public void clear()
	{
		this.m_object = null;
		this.m_type = JVariant.NullType;
	}

	/*------------------------------------------------------------------------
	 * Constructors
	 *------------------------------------------------------------------------
	 */

	/*--------------------------------------------------------------------------------
	 * Method: Constructor
	 * Desc  : Creates a Null variant (JVariant.NullType).
	 *--------------------------------------------------------------------------------
	 */
	public JVariant()
	{
		this.clear();
	}
	
	/*--------------------------------------------------------------------------------
	 * Method: Constructor
	 * Desc  : Creates a Integer variant (JVariant.IntType).
	 *--------------------------------------------------------------------------------
	 */
	public JVariant(int value)
	{
		this.setValue(value);
	}
	
	/*--------------------------------------------------------------------------------
	 * Method: Constructor
	 * Desc  : Creates a Long variant (JVariant.LongType).
	 *--------------------------------------------------------------------------------
	 */
	public JVariant(long value)
	{
		this.setValue(value);
	}
	
	/*--------------------------------------------------------------------------------
	 * Method: Constructor
	 * Desc  : Creates a Float variant (JVariant.FloatType).
	 *--------------------------------------------------------------------------------
	 */
	public JVariant(float value)
	{
		this.setValue(value);
	}
	
	/*--------------------------------------------------------------------------------
	 * Method: Constructor
	 * Desc  : Creates a String variant (JVariant.StrType).
	 *--------------------------------------------------------------------------------
	 */
	public JVariant(String value)
	{
		this.setValue(value);
	}
	
	/*--------------------------------------------------------------------------------
	 * Method: Constructor
	 * Desc  : Creates a copy of another JVariant.
	 *--------------------------------------------------------------------------------
	 */
	public JVariant(JVariant value)
	{
		this.setValue(value);
	}
	
	/*--------------------------------------------------------------------------------
	 * Method: Constructor
	 * Desc  : Creates an Object variant (JVariant.ObjType).
	 *--------------------------------------------------------------------------------
	 */
	public JVariant(Object value)
	{
		this.setValue(value);
	}

	/*--------------------------------------------------------------------------------
	 * Method: Constructor
	 * Desc  : Creates a byte[] type variant (JVariant.ByteRgType).
	 *--------------------------------------------------------------------------------
	 */
	public JVariant(byte[] value)
	{
		this.setValue(value);
	}

	/*--------------------------------------------------------------------------------
	 * Method: Constructor
	 * Desc  : Creates a boolean variant (JVariant.BoolType).
	 *--------------------------------------------------------------------------------
	 */
	public JVariant(boolean value)
	{
		this.setValue(value);
	}
}
