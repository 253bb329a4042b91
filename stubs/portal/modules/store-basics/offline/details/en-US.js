{"activityCode": "store-basics", "name": "Store Basics", "description": "Opening, closing and daily routines of the store."}
