{"activityCode": "remremrem", "name": "Retail Execution Manager", "description": null}
