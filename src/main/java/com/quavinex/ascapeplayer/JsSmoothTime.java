/*
 * Keeps a sliding window of the last 30 durations and returns a trimmed mean on each push. Every
 * tenth frame it also sets fps to the sample count divided by their raw sum.
 */
package com.quavinex.ascapeplayer;

import java.util.Arrays;

public class JsSmoothTime
{
	static final int N=30; 
	private int count=0;
	private double [] data = new double[N];
	private double [] sorted = new double[N];

	public int frame=0;
	public double fps=0;
	double push( double dt )
	{
		if( count>=N )
		{
			count--;
			for( int i=0; i<count; i++ )
			{
				data[i]=data[i+1];
			}
		}
		data[count]=dt;
		count++;
		frame++;
		double avg=average();
		if( frame%120==0 )
		{
		}
					
		return avg;
	}
	double average()
	{
		double rawSum=0;
		for( int i=0; i<count; i++ )
		{
			sorted[i]=data[i];
			rawSum+=data[i];
		}
		Arrays.sort(sorted,0,count);
		if( frame%10==0 )
		{
			this.fps=(double)count/rawSum;
		}
		// With a full window of 30, nskip is 3 and sorted[3..26] (24 values) are averaged; below
		// 10 samples nothing is trimmed.
		int nskip=count/10;		// skip bottom and top tenth
		double sum=0;
		int nsum=0;
		for( int i=nskip; i<count-nskip; i++ )
		{
			sum+=sorted[i];
			nsum++;
		}
		double avg=0;
		if( nsum>0 )
		{
			avg=sum/nsum;
		}
		return avg;
	}

}
