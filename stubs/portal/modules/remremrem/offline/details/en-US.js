{"activityCode": "remremrem", "name": "REM", "description": null}
