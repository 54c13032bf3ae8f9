/*
 * Holds one row of a deposit's payment plan: period dates, payment, interest, capitalization, tax
 * and balance figures, plus the operations attached to it.
 */
package com.aldebex.depositmanager;

import java.util.ArrayList;
import java.util.Date;

public class DepositPlanItem {
	int index;
	Date dateOfPayment;
	Date startDate;
	Date endDate;
	double amountOfPayment;
	double percentSummaPlan;
	double balanceOnEnd;
	double capitalisation = 0.0;
	double incomeTaxSumm;
	double remainPlan;
	double rate; // in percents
	int daysInPeriod;
	boolean isReadOnly = true;
	ArrayList<OperationItem> operationsList = new ArrayList<OperationItem>();
	int operationsCount=0;
}
