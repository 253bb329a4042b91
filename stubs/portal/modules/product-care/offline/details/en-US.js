{"activityCode": "product-care", "name": "Product Care", "description": "Handling, storing and displaying products."}
