/*
 * Polls an IAlarmChecker on each trigger() call and runs the configured actions when an alarm
 * starts, repeats, or recovers. isTriggered decides whether a repeated alarm may run the actions
 * again, based on retriggerPeriodInSecond and the time of the last run. isAlarming records that
 * the actions ran for an alarm, so the first non-alarm state afterwards runs them once more with
 * the recovery detail.
 */
package com.belsanex.framework.alarm;

import com.belsanex.framework.ITemplatedAction;

import java.util.Properties;

public class AlarmTrigger {
	private ITemplatedAction actions[];
	private long lastTriggerTime;
	private boolean isTriggered;
	/**
	 * Set while an alarm has run the actions and its recovery has not.
	 */
	private boolean isAlarming;
	private int retriggerPeriodInSecond = 300; //为-1表示恢复后不重触发(不再有下一次告警设定)，0表示不管怎样都正常重触发
	private IAlarmChecker checker; 
	/**
	 * Runs the actions in array order with the same properties; null entries are skipped, and a
	 * failing action is printed without stopping the rest.
	 */
	public void doActions(Properties p)
	{
		if(actions==null)
			return;
		for(int i=0;i<actions.length;i++)
		{
			if(actions[i]==null)
				continue;
			try{
				actions[i].doAction(p);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public void setRetriggerPeriodInSecond(int retriggerPeriodInSecond) {
		this.retriggerPeriodInSecond = retriggerPeriodInSecond;
	}
	public boolean isTriggered() {
		return isTriggered;
	}
	public void setTriggered(boolean isTriggered) {
		this.isTriggered = isTriggered;
	}
	public void setChecker(IAlarmChecker checker) {
		this.checker = checker;
	}
	public void setActions(ITemplatedAction actions[]) {
		this.actions = actions;
	}
	
	public void trigger()
	{
		if(checker==null)
			return;
		AlarmState state=checker.checkAlarm();
		if(state==null)
			return;
		if(state.isAlarm)
		{
			long ts=System.currentTimeMillis();
			if(isTriggered)
			{
				if(retriggerPeriodInSecond==-1)//不再有下一次告警就返回
					return;
				if(retriggerPeriodInSecond>0)
				{
					// Example with 300: fired at 0 s, skipped at 100 s, fires again at 300 s,
					// since 300000 ms is not below 300000.
					if(ts-lastTriggerTime<retriggerPeriodInSecond*1000L)
						return;
				}
			}
			isTriggered=true;
			isAlarming=true;
			lastTriggerTime=ts;
			doActions(state.detail);
			if(retriggerPeriodInSecond==0)//总是要重触发
			{
				isTriggered=false;
			}
				
		}else{
			if(isAlarming)//曾经发起触发
			{
				isAlarming=false;
				if(state.detail!=null)
					doActions(state.detail);
				// With -1 isTriggered stays set after recovery, so no later alarm fires until
				// setTriggered(false) is called.
				if(retriggerPeriodInSecond!=-1)//恢复后清除isTriggered状态，以下次触发-1表示恢复后下次不再触发(不再有下一次告警设定)
					isTriggered=false;					
				
			}
		}
	}
}
