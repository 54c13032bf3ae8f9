package com.aldebex.depositmanager;

import java.util.Date;

public class OperationItem {
	Date operationDate;
	double operationAmount; // сумма платежа (снятие со знаком минус) или новая ставка в процентах
	int operatinType = 0; // 0 - платеж или снятие, 1 - новая ставка
}
