/*
 * Per-pixel callback: subclasses implement rgb to turn a color plus i, j and pIndex into an RGB,
 * reading parameters fixed at construction.
 */
package com.peldaro.android.library.image.filtering;

public abstract class PixelApplyAction {
	
	/**
	 * Int and float constructors both widen into these doubles; unspecified ones stay 0.
	 */
	public double 	parm1 = 0,
					parm2 = 0,
					parm3 = 0;
	public Object 	parmObj1 = null,
					parmObj2 = null,
					parmObj3 = null;

	public PixelApplyAction(){
		this(0, 0, 0);
	}
	
	public PixelApplyAction(int parm1){
		this(parm1, 0, 0);
	}
	public PixelApplyAction(int parm1, int parm2){
		this(parm1, parm2, 0);
	}
	public PixelApplyAction(int parm1, int parm2, int parm3){
		this.parm1 = parm1;
		this.parm2 = parm2;
		this.parm3 = parm3;
	}
	
	public PixelApplyAction(float parm1){
		this(parm1, 0.0f, 0.0f);
	}
	public PixelApplyAction(float parm1, float parm2){
		this(parm1, parm2, 0.0f);
	}
	public PixelApplyAction(float parm1, float parm2, float parm3){
		this.parm1 = parm1;
		this.parm2 = parm2;
		this.parm3 = parm3;
	}
	
	public PixelApplyAction(Object parm1){
		// The literal 0 arguments box to Integer, so unset object slots hold Integer 0 rather than
		// null, while numeric parameters stay 0.
		this(parm1, 0, 0);
	}
	
	public PixelApplyAction(Object parm1, Object parm2){
		this(parm1, parm2, 0);
	}
	
	public PixelApplyAction(Object parm1, Object parm2, Object parm3){
		parmObj1 = parm1;
		parmObj2 = parm2;
		parmObj3 = parm3;
	}
	
	public abstract RGB rgb(int myColor, int i, int j, int pIndex);
}
