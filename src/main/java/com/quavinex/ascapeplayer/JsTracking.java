/*
 * Tracks device orientation from Android sensors. onSensorChanged stores gravity, accelerometer,
 * magnetic and gyroscope readings, and it accumulates gyro rates under a lock between frames.
 * update(dt) turns the mean rate into rotations of the viewer matrix, pulls pitch and roll toward
 * gravity from JsAccelTracker, then resets the accumulators. resume and pause register and
 * unregister all four sensors at the fastest rate. viewer starts non-null, so the matrix path
 * runs; yaw, pitch and roll are read back from it around each correction.
 */
package com.quavinex.ascapeplayer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

class JsTracking implements SensorEventListener
{
	SensorManager sensorManager;
	/**
	 * Stays true until the first gravity correction is applied; that correction snaps fully
	 * instead of blending.
	 */
	boolean first=true;
	public boolean ready=false;
	float yaw=0;
	float pitch=0;
	float roll=0;
	public Matrix44f viewer = new Matrix44f();
	JsTimer debugTimer = new JsTimer();
	float gData[] = new float[3];
	float mData[] = new float[3];
	Vec3f gyroData = new Vec3f(0,0,0);
	float orientation[] = new float[3];
	float Rmat[] = new float[9];
	float R2[] = new float[9];
	float Imat[] = new float[9];
	boolean haveGrav=false;
	boolean haveAccel=false;
	boolean haveMag=false;
	boolean haveGyro=false;
	final float DEG=180/(float)Math.PI;
	private boolean debug=false;
	private float rollToYaw=0;
	/**
	 * Nanosecond timestamp of the previous gyro event; 0 means none yet, so the first event only
	 * records its time.
	 */
	long gyroLastTime=0;
	/**
	 * Rate times time summed since the last update; dividing it by gyroTime gives the mean rate
	 * gyroAvg. These fields are shared between the sensor callback and update, which is why both
	 * lock on this.
	 */
	Vec3f gyroAccum = new Vec3f();
	Vec3f gyroAvg = new Vec3f();
	float gyroTime=0;
	int gyroTicks=0;
	float gyroSum=0;
	String gyroStr="";
	float lastYaw=0;
	Vec3f gravityRaw=new Vec3f(0,0,0);
	Vec3f gravitySmooth=new Vec3f(0,0,0);
	JsScene scene;
	JsAccelTracker accel;
	JsTracking( JsScene scene )
	{
		this.scene=scene;
		this.accel = new JsAccelTracker(this.scene);
		this.initSensor();
	}
	public void resume()
	{
		resumeSensor();
	}
	public void pause()
	{
		pauseSensor();
	}
	public void update(float dt)
	{
		// integrate gyro data into the viewer, then correct to gravity
		this.updateFromGyro(dt);
	}
	public void initSensor()
	{
		sensorManager = (SensorManager)AscapePlayer.activity.getSystemService(Context.SENSOR_SERVICE);
	}
	public void resumeSensor()
	{
		Sensor gsensor;
		Sensor asensor;
		Sensor msensor;
		Sensor gyrosensor;
		// All four sensors deliver to this one listener, and onSensorChanged tells them apart by
		// type.
		gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
		asensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		gyrosensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE); 
		sensorManager.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_FASTEST);
		sensorManager.registerListener(this, asensor, SensorManager.SENSOR_DELAY_FASTEST);
		sensorManager.registerListener(this, msensor, SensorManager.SENSOR_DELAY_FASTEST);
		sensorManager.registerListener(this, gyrosensor, SensorManager.SENSOR_DELAY_FASTEST);
	}
	public void pauseSensor()
	{
		sensorManager.unregisterListener(this);
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
	}
	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		if( !debugTimer.isRunning() )
		{
			debug=true;
			debugTimer.set(1);
		}
		// Recomputed on every event from |pitch| as a fraction of pi/2, with thresholds 0.9 and
		// 0.95. It later feeds roll rate into yaw, and 1-rollToYaw scales the roll correction.
		rollToYaw=Util.deadzoneNormalized(Math.abs(pitch/(float)(Math.PI/2)), 0.9f, 0.95f);
		switch ( event.sensor.getType() ) 
		{
		case Sensor.TYPE_GRAVITY:
			gData[0]=event.values[0];
			gData[1]=event.values[1];
			gData[2]=event.values[2];
			this.haveGrav=true;
			this.accel.pushGravity(event.values[0],event.values[1],event.values[2]);
			break;
		// Accelerometer readings stand in for gravity only until the first TYPE_GRAVITY event sets
		// haveGrav; after that they are dropped.
		case Sensor.TYPE_ACCELEROMETER:
			// if we dont have gravity, fallback to accelerometer
			if( !haveGrav )
			{
				this.accel.pushGravity(event.values[0],event.values[1],event.values[2]);
				gData[0]=event.values[0];
				gData[1]=event.values[1];
				gData[2]=event.values[2];
				this.haveAccel=true;
			}
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			mData[0]=event.values[0];
			mData[1]=event.values[1];
			mData[2]=event.values[2];
			this.haveMag=true;
			break;
		case Sensor.TYPE_GYROSCOPE:
		{
			gyroData.x=event.values[0];
			gyroData.y=event.values[1];
			gyroData.z=event.values[2];
			float rateScale=1;
			float rate = gyroData.length();

			// ignore small rotation rates, fade in between the two thresholds
			if( rate<=0.06f )
			{
				rateScale=0f;
			}
			else if( rate<=0.08f )
			{
				// Example: a rate of 0.07 gives (0.07-0.06)/0.02 = 0.5, halving the vector, while
				// 0.08 and above passes unchanged.
				rateScale=Util.clamp((rate-0.06f)/(0.08f-0.06f),0,1);
			}
			gyroData.setScale(rateScale);
			this.haveGyro=true;
			float dt;
			if( this.gyroLastTime>0 )
			{
				// Event timestamps are in nanoseconds, so a 5,000,000 ns gap gives dt 0.005 s.
				dt = 0.000000001f*(event.timestamp-this.gyroLastTime);
				synchronized (this)
				{
					// Summing rate*dt and dividing by total time gives a time-weighted mean: 1.0
					// for 0.01 s, then 2.0 for 0.03 s, averages to 0.07/0.04 = 1.75.
					gyroAccum.x+=gyroData.x*dt;
					gyroAccum.y+=gyroData.y*dt;
					gyroAccum.z+=gyroData.z*dt;
					gyroTime+=dt;
					gyroTicks++;
					gyroAvg.x=gyroAccum.x/gyroTime;
					gyroAvg.y=gyroAccum.y/gyroTime;
					gyroAvg.z=gyroAccum.z/gyroTime;
					gyroSum=Math.abs(gyroAccum.x);
					gyroSum+=Math.abs(gyroAccum.y);
					gyroSum+=Math.abs(gyroAccum.z);
				}
			}
			this.gyroLastTime=event.timestamp;
			if( this.accel!=null )
			{
				// test if rotation is too high
				float threshold=0.1f;
				float spin=0f;
				spin=Math.max(spin, Math.abs(gyroData.x));
				spin=Math.max(spin, Math.abs(gyroData.y));
				spin=Math.max(spin, Math.abs(gyroData.z));
				if( spin>threshold )
				{
				}
			}
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Multiplies the mean rate gathered since the previous call by this frame's dt, so the applied
	 * angle follows frame time rather than the sensor time that was summed. Sensor x drives
	 * rotateY, y drives a negated rotateX, and z drives rotateZ. The accelerometer history is
	 * rotated by the same angles, with the z term negated.
	 */
	public void updateFromGyro( float dt )
	{
		if( viewer!=null )
		{
			if( gyroAccum!=null )
			{
				// apply the averaged gyro rate from the accumulator
				synchronized (this)
				{
					viewer.rotateY(gyroAvg.x*dt);
					viewer.rotateX(-gyroAvg.y*dt);
					viewer.rotateZ(gyroAvg.z*dt);
					if( this.accel!=null )
					{
						// rotate the accel history by the same gyro delta
						Matrix44f gyrot = new Matrix44f();
						gyrot.rotateY(gyroAvg.x*dt);
						gyrot.rotateX(-gyroAvg.y*dt);
						gyrot.rotateZ(-gyroAvg.z*dt);
						this.accel.xform(gyrot);
					}

				}
			}
			else
			{
				viewer.rotateY(gyroData.x*dt);
				viewer.rotateX(-gyroData.y*dt);
				viewer.rotateZ(gyroData.z*dt);
			}
			viewer.normalize();
		}
		else
		{
			// Euler-only path: gyro rates are mixed into yaw and pitch through the current roll,
			// with axes swapped between landscape and portrait; roll rate adds to yaw scaled by
			// half of rollToYaw.
			if( scene.landscape )
			{
				this.yaw -= gyroData.y*(float)Math.cos(roll)*dt;
				this.yaw -= gyroData.x*(float)Math.sin(roll)*dt;
				this.yaw += gyroData.z*rollToYaw*dt*0.5f;
				this.pitch += gyroData.x*(float)Math.cos(roll)*dt;
				this.pitch -= gyroData.y*(float)Math.sin(roll)*dt;
			}
			else
			{
				this.yaw -= gyroData.x*(float)Math.cos(roll)*dt;
				this.yaw += gyroData.y*(float)Math.sin(roll)*dt;
				this.yaw += gyroData.z*rollToYaw*dt*0.5f;
				this.pitch -= gyroData.y*(float)Math.cos(roll)*dt;
				this.pitch -= gyroData.x*(float)Math.sin(roll)*dt;
			}
			this.roll += gyroData.z*dt;
		}
		if( viewer!=null )
		{
			// Angles are read back before correction because correctToGravity blends the pitch and
			// roll fields and rebuilds the matrix from yaw, pitch and roll; they are read again
			// afterwards to pick up the corrected matrix.
			this.viewer.normalize();
			this.yaw=-this.viewer.yaw();
			this.pitch = this.viewer.pitch();
			this.roll = this.viewer.roll();
		}
		correctToGravity();
		if( viewer!=null )
		{
			this.viewer.normalize();
			this.yaw=-this.viewer.yaw();
			this.pitch = this.viewer.pitch();
			this.roll = this.viewer.roll();
		}

		// clear gyro deltas
		synchronized (this)
		{
			// This restarts the interval for the next frame. gyroAvg is not cleared, so a frame
			// with no new gyro event reapplies the previous mean rate.
			gyroAccum.x=0;
			gyroAccum.y=0;
			gyroAccum.z=0;
			gyroTime=0;
			gyroTicks=0;
			gyroSum=0;
		}
	}
	
	/**
	 * Blends the viewer's Y axis toward accel's up vector by 0.1*conf, then renormalises; for
	 * example, conf 0.5 moves it 5% of the way.
	 */
	void correctToGravityVector()
	{
		Vec3f up = new Vec3f();
		float conf=this.accel.readUp(up);
		if( conf<=0 )
		{
			// confidence too low, leave the view as is
		}
		else
		{
			Vec3f yout = this.viewer.getY();
			float t=0.1f;
			yout.setLerp(yout,up,t*conf);			// blend toward up, weighted by confidence
			yout.setNormalize();
			viewer.setY(yout);
			viewer.normalize();
		}

	}
	
	void correctToGravity()
	{
		if( !haveGrav&&!haveAccel ) return;

		// correct pitch and roll
		{
			float conf=0;
			if( accel != null )
			{
				conf=accel.readGravity(this.gravitySmooth);
			}
			// Before the first correction, confidence must reach 0.5; after that, any positive
			// confidence is enough.
			if( conf<0.5f && first )
			{
				// wait for better confidence before the first correction
			}
			else if( conf <=0 )
			{
				// no confidence, skip
			}
			else
			{
				// The first correction forces conf and both blend factors to 1, so pitch and roll
				// jump straight to the gravity values.
				if( this.first ) 
				{
					conf=1;
				}
				// Gravity with z=0 gives gravPitch 0; gravity along -y (x=0, y=-1) gives atan2 =
				// -pi/2, and negating it and subtracting pi/2 gives gravRoll 0.
				float gravPitch = (float)Math.asin(-this.gravitySmooth.z);
				float gravRoll = Util.wrapAngle(-((float)Math.atan2(this.gravitySmooth.y,this.gravitySmooth.x))-(float)(Math.PI/2));
				// Roll correction is scaled by this factor and skipped entirely when it is 0.
				float deadzone=1-rollToYaw;
				if( Util.frand()<0.1f )
				{
				}
				if( viewer!=null )
				{
					float f=0.1f;
					float rollT=f*deadzone;
					if( first )
					{
						rollT=1;
						f=1;
					}
					// Pitch moves 10% of the way toward -gravPitch per call, weighted by
					// confidence, so conf 0.5 gives 5%. Roll moves by 0.1*deadzone*conf, and the
					// matrix is then rebuilt from the blended angles.
					this.pitch = Util.lerp(pitch, -gravPitch, f*conf);
					if( rollT>0 )
					{
						this.roll = Util.lerpAngle(this.roll, -gravRoll, rollT*conf);
					}
					viewer.setYawPitchRoll(-yaw, pitch, roll);
				}
				else
				{
					// The Euler-only path uses a fixed 1% step, no confidence weighting, and the
					// non-negated gravity angles.
					float f=0.01f;
					float rollT=f*deadzone;
					if( first )
					{
						rollT=1;
						f=1;
					}
					this.pitch = Util.lerp(pitch, gravPitch, f);
					if( rollT>0 )
					{
						this.roll = Util.lerpAngle(this.roll, gravRoll, rollT);
					}
				}
				// first and ready change only when a correction was actually applied.
				first=false;
				ready=true;
			}	
		}
	}
	
	/**
	 * Formats a 9-element array as three rows, each starting on a new line, with three spaces
	 * before every value after the first. Any other length becomes a comma-terminated list; for
	 * example, {1,-2} gives "+1.00,-2.00,".
	 */
	static String format(float [] f)
	{
		String s="";
		if( f.length==9 )
		{
			for( int i=0; i<f.length; i++ )
			{
				if( i%3==0 )
				{
					s+="\n";
				}
				if( i>0 )
				{
					s+="   ";
				}
				s+=String.format("%+5.2f", f[i]);
			}
		}
		else
		{
			for( int i=0; i<f.length; i++ )
			{
				s+=String.format("%+5.2f", f[i])+",";
			}
		}

		return s;
	}
}
