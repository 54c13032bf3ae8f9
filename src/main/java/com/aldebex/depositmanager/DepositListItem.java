package com.aldebex.depositmanager;

import java.io.Serializable;
import java.util.Date;

public class DepositListItem implements Cloneable, Serializable {

	private static final long serialVersionUID = 1113651555819159598L;
	
	int depositId;	
	
	double depositSumma;
	Date dateOfDeposit; 
	String depositFullName;	
	String BankName = "";
	String Holder = "";
	String notice;
	double depositTotalPaidSumma; // сумма, что реально пришла во вклад за все время
	double depositBalance; // сумма, что в данный момент (на настоящий день) пришла во вклад с учетом конверсии валют и не учитывая полученную прибыль
	double depositPercentSumma; // сумма за все время
	double EarlyTermInterestRate; // процент ежедневного снижения прибыли
	double incomeTaxRate; // процент налога
	double incomeTaxSumm;
	int depositProgressPercent;
	byte calendar_id;
				
	boolean isReadOnly;
	boolean closed; 
	boolean recalcOnOpen = false; // Для совместимости со старыми версиями: в файле нет поля sroktype, поля надо пересчитать
	
	byte depositPayDay;
	boolean depositPayRemind;
	int depositFrequency;
	
	int capitalizationType;
	boolean withCapitalization; // устаревший признак капитализации из старого формата
	boolean withReplenishment; // Возможность пополнения
	boolean withPartialCashingOut; // Возможность частичного снятия
		
	int depositSrok;
	Date EndDate;
	int CountOfPeriods;
	int depositSrokType; //  0 - в годах, 1 - в месяцах, 2 - в днях.
	double depositPercent; // процент при первом открытии
	String depositValuta;
	double avgMonthProfit;
	String cardnum = ""; 
	String cardpin = "";
	String cardcvv = ""; 
	String cardphone = ""; 
	String cardword = ""; 
	Date cardexp;
	int cardPaySystem; 
	
	Date lastReminderClickDate;
	
	@Override
	protected Object clone() throws CloneNotSupportedException 
	{
		return super.clone();
	}
}
