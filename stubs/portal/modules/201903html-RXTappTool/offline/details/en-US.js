{"activityCode": "201903html-RXTappTool", "name": "RXT App Tool", "description": null}
